package dev.ralvilia

import dev.ralvilia.net.Frame

/** Sends [frame] through [model] and returns the reply. */
internal suspend fun requestFrame(model: DesktopViewModel, frame: Frame): Frame? =
    model.request(frame)
