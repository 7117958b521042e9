/*
 * Encodes air-conditioner states as LG 28-bit IR frames. commands picks the command words to send
 * by comparing against the previous state, and stateCommand packs the effective mode, fan and
 * temperature. word adds the prefix and checksum, and frame expands the word into 38 kHz
 * mark/space timings.
 */
package dev.ralvilia.ir

/** LG 28-bit IR air-conditioner family. */
object LgAc {

    const val ID = "LG28_WALL"

    /** Builds the 28-bit word: 0x88 prefix, 16-bit command and a nibble-sum checksum. */
    fun word(command: Int): Int {
        require(command in 0..0xffff)
        // Sums the four nibbles modulo 16; for 0x8805 that is 5+0+8+8 = 21, so the checksum is 5
        // and the word is 0x8888055.
        val checksum = (0..3).sumOf { (command ushr (it * 4)) and 0xf } and 0xf
        return 0x8800000 or (command shl 4) or checksum
    }

    fun frame(command: Int): IrFrame {
        val word = word(command)
        val timings = buildList {
            add(8416)
            add(4208)
            // Most significant bit first: each bit is a 526 mark, then a long space for 1 or a
            // short one for 0.
            for (bit in 27 downTo 0) {
                add(526)
                add(if (word and (1 shl bit) != 0) 1578 else 550)
            }
            add(526)
        }
        return IrFrame(38000, timings)
    }

    /** Dry mode pins temperature and fan; fan mode pins temperature. */
    fun effective(state: AcState): AcState {
        require(state.temperature in 18..30)
        return when (state.mode) {
            AcMode.DRY -> state.copy(temperature = 24, fan = AcFan.LOW)
            AcMode.FAN -> state.copy(temperature = 18)
            else -> state
        }
    }

    fun stateCommand(state: AcState, wasOn: Boolean): Int {
        val effective = effective(state)
        val mode = when (effective.mode) {
            AcMode.DRY -> 0x990
            AcMode.FAN -> 0xa00
            AcMode.COOL -> 0x800
            AcMode.HEAT -> 0xc00
            AcMode.AUTO -> 0xb00
        }
        val fan = when (effective.fan) {
            AcFan.LOW -> 0x000
            AcFan.MEDIUM -> 0x002
            AcFan.HIGH -> 0x004
            AcFan.AUTO -> 0x005
        }
        // Temperature is stored as degrees minus 15 in bits 4 to 7. For example, COOL at 22 with
        // MEDIUM fan gives 0x70 or 0x800 or 0x002 = 0x872, or 0x072 when the unit was off.
        val command = if (effective.mode == AcMode.DRY) mode else
            ((effective.temperature - 15) shl 4) or mode or fan
        // Bit 0x800 is cleared unless the unit was already on.
        return if (wasOn) command else command and 0x800.inv()
    }

    fun commands(state: AcState, previous: AcState?): List<Int> {
        val effective = effective(state)
        if (!effective.power) return listOf(0xc005)
        val wasOn = previous?.power == true
        return buildList {
            add(stateCommand(effective, wasOn))
            // Swing and timer are resent when the unit turns on or when their value changes. A
            // timer dropping to zero sends a cancel word instead.
            if (!wasOn || previous?.swing != effective.swing) add(if (effective.swing) 0x1314 else 0x1315)
            if (effective.timerMinutes > 0 && (!wasOn || previous?.timerMinutes != effective.timerMinutes))
                add(0x9000 + effective.timerMinutes)
            else if (effective.timerMinutes == 0 && (previous?.timerMinutes ?: 0) > 0) add(0xb000)
        }
    }
}
