package dev.ralvilia.hid

/**
 * Maps text and named keys onto USB-HID keyboard usages (the Keyboard/Keypad page),
 * assuming a US-QWERTY host for printable characters.
 */
object UsKeymap {

    /**
     * Each constant is a separate bit of the keyboard report's modifier byte, so combinations are
     * OR-ed together.
     */
    const val CTRL = 0x01
    const val SHIFT = 0x02
    const val ALT = 0x04
    const val GUI = 0x08

    /**
     * Translates each character of [value] to a [Stroke]. The first character it cannot
     * represent on a US-QWERTY HID layout aborts the whole string.
     */
    fun text(value: String): KeySequence {
        val strokes = ArrayList<Stroke>(value.length)
        // Iterating indices lets Unsupported carry the position of the first failing character,
        // and the return leaves text, not just the lambda.
        value.indices.forEach { index ->
            strokes += stroke(value[index]) ?: return KeySequence.Unsupported(index)
        }
        return KeySequence.Supported(strokes)
    }

    /** Returns null for any character that has no US-QWERTY HID usage. */
    fun stroke(c: Char): Stroke? = when (c) {
        in 'a'..'z' -> Stroke(4 + (c - 'a'))
        in 'A'..'Z' -> Stroke(4 + (c - 'A'), SHIFT)
        in '1'..'9' -> Stroke(30 + (c - '1'))
        '0' -> Stroke(39)
        ' ' -> Stroke(44)
        '\n', '\r' -> Stroke(40)
        '\t' -> Stroke(43)
        in plain -> Stroke(punctuation[plain.indexOf(c)])
        in shifted -> Stroke(punctuation[shifted.indexOf(c)], SHIFT)
        in symbols -> Stroke(30 + symbols.indexOf(c), SHIFT) // shifted digit row, '!' on 1 through ')' on 0
        else -> null
    }

    // Index-aligned: plain[i] and shifted[i] print from usage punctuation[i].
    private val plain = "-=[]\\;'` ,./".replace(" ", "")
    /**
     * plain (with its space removed), shifted and punctuation each hold 11 entries, so changing
     * one list alone shifts every later character onto the wrong usage.
     */
    private const val shifted = "_+{}|:\"~<>?"
    /**
     * Index i maps to usage 30 + i, so '!' is 30 and ')' is 39.
     */
    private val symbols = "!@#\$%^&*()"
    private val punctuation = intArrayOf(
        45,
        46,
        47,
        48,
        49,
        51,
        52,
        53,
        54,
        55,
        56,
    )

    /** Named keys and their usages. */
    val special = mapOf(
        "enter" to 40,
        "esc" to 41,
        "backspace" to 42,
        "tab" to 43,
        "home" to 74,
        "page_up" to 75,
        "delete" to 76,
        "end" to 77,
        "page_down" to 78,
        "right" to 79,
        "left" to 80,
        "down" to 81,
        "up" to 82,
    ) + (1..12).associate { "f$it" to (it + 57) }
}
