package dev.ralvilia.ir

/** UNIONAIRE Artify command key matrix. */
object UnionaireArtify {
    const val ID = "UNIONAIRE_ARTIFY"

    val modes: List<String> = listOf("COOL", "HEAT")

    val fans: List<String> = listOf("AUTO", "LEVEL1", "LEVEL2", "LEVEL3", "TURBO")

    /** Returns the command key for the given state, or "OFF" when power is off. */
    fun key(power: Boolean, mode: String, fan: String, temperature: Int): String {
        // Arguments are checked even when power is off. For example, COOL, AUTO and 24 give
        // COOL_AUTO_24.
        require(mode in modes && fan in fans && temperature in 20..28)
        return if (power) "${mode}_${fan}_$temperature" else "OFF"
    }
}
