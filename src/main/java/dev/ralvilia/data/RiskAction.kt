/*
 * Lists six action categories, from power control to notifications.
 */
package dev.ralvilia.data

enum class RiskAction {
    POWER,
    SCENES,
    FILES,
    COMMANDS,
    SCREENSHOT,
    NOTIFICATIONS,
}
