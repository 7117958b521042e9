/*
 * Enumerates the operating modes an AcState holds; AcState defaults to AUTO.
 */
package dev.ralvilia.ir

enum class AcMode { AUTO, COOL, HEAT, DRY, FAN }
