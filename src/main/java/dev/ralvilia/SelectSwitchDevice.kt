package dev.ralvilia

/** Switches the active device to the [device] the user chose. */
internal suspend fun selectSwitchDevice(store: WifiTvStore, device: SwitcherDevice) { store.select(device.id) }
