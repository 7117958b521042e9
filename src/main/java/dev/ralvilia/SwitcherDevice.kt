/*
 * Holds one switcher entry; new entries default to inactive and online.
 */
package dev.ralvilia

data class SwitcherDevice(
    val key: String,
    val kind: SwitcherKind,
    val id: String,
    val name: String,
    val subtitle: String,
    val deviceType: String,
    val active: Boolean = false,
    val online: Boolean = true,
)
