package dev.ralvilia.ir

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and then take those defaults, such as
 * address 0.
 */
@Serializable
data class RemoteProfile(
    val version: Int,
    val id: String,
    val name: String,
    val deviceType: String,
    val brand: String,
    val protocol: String,
    val address: Int = 0,
    val buttons: Map<String, IrButton>,
    val verified: Boolean = false,
    val source: String? = null,
    val licence: String? = null,
    val acProtocol: String? = null,
) {
    /**
     * Returns null when no button has this key; otherwise it resolves the protocol name on each
     * call and passes it, the shared address and toggle to that button.
     */
    fun press(key: String, toggle: Boolean = false): IrPress? =
        buttons[key]?.press(Protocol.valueOf(protocol), address, toggle)
}
