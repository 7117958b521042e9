package dev.ralvilia.hid

/**
 * A paired (bonded) Bluetooth device this phone can serve as a keyboard and touchpad. The
 * [address] picks the device for a connection; the [name] is what the screen shows.
 */
data class HidHost(val address: String, val name: String)
