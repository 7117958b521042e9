package dev.ralvilia

import dev.ralvilia.net.Frame
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow

object NotificationBridge {
    /**
     * Starts empty and is shared process-wide through this singleton.
     */
    val observed = MutableStateFlow<Map<String, String>>(emptyMap())

    // Callback that sends a frame; null until one is set.
    val sender = AtomicReference<((Frame) -> Boolean)?>(null)
}
