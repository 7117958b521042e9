package dev.ralvilia.ir

data class AcState(
    val power: Boolean = false,
    val mode: AcMode = AcMode.AUTO,
    val temperature: Int = 24,
    val fan: AcFan = AcFan.AUTO,
    val swing: Boolean = false,
    val timerMinutes: Int = 0,
) {
    /**
     * Out-of-range values throw IllegalArgumentException; changeTemperature clamps instead, so 28
     * plus 5 gives 30.
     */
    init {
        require(temperature in 16..30)
        require(timerMinutes in 0..720)
    }

    // Widened to Long so a large delta cannot overflow before clamping.
    fun changeTemperature(delta: Int): AcState =
        copy(temperature = (temperature.toLong() + delta).coerceIn(16L, 30L).toInt())
}
