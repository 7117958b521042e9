package dev.ralvilia

// Bound reference to DesktopViewModel.disconnect.
class WifiScreenDisconnect(
    private val receiver: DesktopViewModel,
) : () -> Unit {
    /**
     * Always targets the model given at construction, never a later one.
     */
    override fun invoke() = receiver.disconnect()
}
