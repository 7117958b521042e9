/*
 * Enumerates the fan speeds an AcState holds; AcState defaults to AUTO.
 */
package dev.ralvilia.ir

enum class AcFan { AUTO, LOW, MEDIUM, HIGH }
