package dev.ralvilia.hid

/** Builders for the three HID report shapes. */
object Reports {

    /**
     * Mouse report(s) for `dx,dy,wheel,pan` plus [buttons]. Deltas are clamped to the
     * report's ±127 range and the overflow is emitted in follow-up reports. Every report
     * carries the same button state.
     */
    fun mouse(buttons: Int, dx: Int = 0, dy: Int = 0, wheel: Int = 0, pan: Int = 0): Sequence<Report> =
        sequence {
            require(buttons in 0..0b111)
            val remaining = intArrayOf(dx, dy, wheel, pan)
            // Do-while, so all-zero deltas still yield one report carrying the button state.
            do {
                val b = ByteArray(HidDescriptor.MOUSE_BYTES)
                b[0] = buttons.toByte()
                remaining.forEachIndexed { i, r ->
                    val step = r.coerceIn(-127, 127)
                    b[1 + i] = step.toByte()
                    // The clamped-off part carries into the next report, so dx=300 yields 127,
                    // 127, then 46.
                    remaining[i] = r - step
                }
                yield(Report(HidDescriptor.MOUSE, b))
            } while (remaining.any { it != 0 })
        }

    /** Keyboard report state — exactly `id=2 [modifiers, 0, key1..key6]`, 8 bytes. */
    fun keyboard(modifiers: Int, keys: Collection<Int>): Report {
        require(modifiers in 0..255 && keys.all { it in 0x04..<0x66 })
        val b = ByteArray(HidDescriptor.KEYBOARD_BYTES)
        b[0] = modifiers.toByte()
        // A repeated key takes one slot, so only distinct usages count toward the six.
        val unique = keys.distinct()
        if (unique.size > 6) {
            b.fill(0x01, 2) // more than six simultaneous keys → ErrorRollOver
        } else {
            unique.forEachIndexed { i, k -> b[2 + i] = k.toByte() }
        }
        return Report(HidDescriptor.KEYBOARD, b)
    }

    /** The all-released keyboard state. */
    fun keyRelease(): Report = keyboard(modifiers = 0, keys = emptyList())

    /** Consumer-control report — a 16-bit little-endian usage, or zero to release. */
    fun consumer(key: ConsumerKey?): Report {
        val usage = key?.usage ?: 0
        // Low byte first, so usage 0x0123 becomes [0x23, 0x01].
        return Report(HidDescriptor.CONSUMER, byteArrayOf(usage.toByte(), (usage ushr 8).toByte()))
    }

    /** Writes a press and its release in that order, releasing even when the press throws. */
    fun press(send: (Report) -> Boolean, report: Report, release: Report): Boolean {
        val pressed = try {
            send(report)
        } catch (e: Throwable) {
            // Send the release before the original error is rethrown.
            send(release)
            throw e
        }
        // The release is sent even when the press returned false, and the result is true only if
        // both sends succeeded.
        val released = send(release)
        return pressed && released
    }
}
