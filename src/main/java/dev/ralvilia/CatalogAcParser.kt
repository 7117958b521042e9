/*
 * Sorts an AC remote's button names into power keys, step keys, parsed presets and leftovers, and
 * answers lookups over the presets. parseButtonKey reads one name like COOL_AUTO_24 as a mode, an
 * optional fan, an optional °C temperature and modifiers, and analyze applies it to every button
 * of a RemoteProfile. fansForMode, tempsFor and findBestPreset narrow analyze's preset list by
 * mode, fan and temperature to pick the button to send.
 */
package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile

/**
 * Extracts AC mode/fan/temperature presets from catalog button names;
 * groups the power and step buttons separately.
 */
object CatalogAcParser {

    /**
     * Matched against the trimmed, upper-cased name; such buttons are never parsed as presets.
     */
    private val powerKeys = setOf(
        "POWER", "ON", "OFF", "POWER_ON", "POWER_OFF", "",
    )

    /**
     * Relative buttons, grouped as step actions rather than presets.
     */
    private val stepKeys = setOf(
        "TEMP_UP", "TEMP_DOWN", "TEMP+", "TEMP-", "MODE", "",
        "FAN_SPEED", "SPEED", "SWING", "VANE", "AIR_SWING", "TIMER", "TIMER_ON", "TIMER_OFF",
        "SLEEP", "", "TURBO", "QUIET", "CLEAN", "AUTO_CLEAN", "LIGHT", "DISPLAY", "", "FEEL", "RESET",
    )

    /** Multi-word modes are tried first. */
    private val multiWordModes = listOf("HEAT_COOL", "", "", "")

    private val singleWordModes = listOf("COOL", "HEAT", "", "AUTO", "")

    /** Known fan/speed tokens. */
    private val fanTokens = setOf(
        "AUTO", "", "", "", "MID", "MEDIUM", "HIGH", "",
        "QUIET", "SILENT", "TURBO", "MAX", "MIN", "1", "2", "3", "4", "5",
        "", "", "", "", "",
    )

    /**
     * QUIET and TURBO are also fan tokens; the loop checks fans first, so they only count as
     * modifiers once a fan is set.
     */
    private val knownModifiers = setOf(
        "SWING", "FIXED", "NANOEX", "", "SLEEP", "HEALTH", "", "QUIET", "TURBO",
    )

    private val preferredModeOrder = listOf("COOL", "HEAT", "AUTO", "HEAT_COOL", "", "", "")

    private val preferredFanOrder = listOf(
        "AUTO", "QUIET", "", "", "", "MID", "MEDIUM",
        "HIGH", "", "TURBO", "MAX", "1", "2", "3", "4", "5",
    )

    /**
     * Parses a single button name. Power and step buttons return null.
     */
    fun parseButtonKey(key: String): ParsedAcPreset? {
        // Matching uses this form, while buttonName keeps the caller's casing, trimmed.
        val name = key.trim().uppercase()
        if (name.isEmpty()) return null
        if (name in powerKeys || name in stepKeys) return null

        // A mode must be followed by an underscore, so a bare COOL returns null; without the
        // multi-word pass HEAT_COOL_24 would match HEAT.
        val modeMatch = multiWordModes.firstNotNullOfOrNull { mode ->
            name.takeIf { it.startsWith("${mode}_") }?.let { mode }
        } ?: singleWordModes.firstNotNullOfOrNull { mode ->
            name.takeIf { it.startsWith("${mode}_") }?.let { mode }
        } ?: return null

        val tail = name.removePrefix("${modeMatch}_")
        if (tail.isEmpty()) return null
        val parts = tail.split('_').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null

        var temp: Int? = null
        // A trailing number in 10..35 is the temperature: COOL_AUTO_24 gives parts [AUTO, 24] and
        // temp 24, while the 40 in COOL_AUTO_40 stays a token and ends up a modifier.
        val lastNum = parts.last().toIntOrNull()
        if (lastNum != null && lastNum in 10..35 && (parts.size > 1 || modeMatch != "")) {
            temp = lastNum
        }

        var fan: String? = null
        val modifiers = mutableListOf<String>()
        val remainder = if (temp != null) parts.dropLast(1) else parts

        // An unknown word becomes the fan only when a temperature was found, so COOL_ECO_24 has
        // fan ECO, while COOL_ECO_SWING has only modifiers and is rejected below.
        for (part in remainder) {
            when {
                fan == null && part in fanTokens -> fan = part
                part in knownModifiers -> modifiers += part
                fan == null && temp != null -> fan = part
                else -> modifiers += part
            }
        }

        if (temp == null && fan == null) return null

        return ParsedAcPreset(
            buttonName = key.trim(),
            mode = modeMatch,
            fan = fan,
            temp = temp,
            modifiers = modifiers,
        )
    }

    fun analyze(profile: RemoteProfile): CatalogAcButtons {
        val presets = mutableListOf<ParsedAcPreset>()
        val powerActions = mutableListOf<String>()
        val stepActions = mutableListOf<String>()
        val otherActions = mutableListOf<String>()

        for (key in profile.buttons.keys) {
            val n = key.trim().uppercase()
            when {
                n in powerKeys -> powerActions += key
                n in stepKeys -> stepActions += key
                else -> {
                    val parsed = parseButtonKey(key)
                    if (parsed != null) {
                        presets += parsed
                        // Presets without a temperature are also listed in the "Other" block.
                        if (parsed.temp == null) otherActions += key
                    } else {
                        otherActions += key
                    }
                }
            }
        }

        // Modes in preferredModeOrder come first in that order; unlisted ones follow
        // alphabetically.
        val modes = presets.map { it.mode }.distinct().sortedWith(
            compareBy({ modeOrderIndex(it) }, { it }),
        )
        val power = powerActions.sortedBy { powerSortKey(it) }

        return CatalogAcButtons(
            presets,
            modes,
            power,
            stepActions,
            otherActions,
        )
    }

    /** Fan cards (AUTO, QUIET, TURBO…), not temperatures. */
    fun fansForMode(presets: List<ParsedAcPreset>, mode: String): List<String> =
        presets.filter { it.mode == mode }
            .mapNotNull { it.fan }
            .distinct()
            .sortedWith(compareBy({ fanOrderIndex(it) }, { it }))

    /** Real °C values, not indexes. */
    fun tempsFor(presets: List<ParsedAcPreset>, mode: String, fan: String?): List<Int> {
        val byMode = presets.filter { it.mode == mode && it.temp != null }
        // Fan HIGH with only AUTO presets at 22 and 24 finds nothing, so it falls back to the
        // whole mode and gives [22, 24].
        val byFan = if (fan != null) byMode.filter { it.fan == fan } else emptyList()
        val source = byFan.ifEmpty { byMode }
        return source.mapNotNull { it.temp }.distinct().sorted()
    }

    fun findBestPreset(
        presets: List<ParsedAcPreset>,
        mode: String,
        fan: String?,
        temp: Int?,
        preferSwing: Boolean = false,
    ): ParsedAcPreset? {
        // With no preset in the mode every preset competes; an empty list gives null.
        val candidates = presets.filter { it.mode == mode }.ifEmpty { presets }
        // Keys compare in order: fan fit, swing match, temperature distance, modifier count, then
        // button name; so for HIGH and 24, COOL_HIGH_26 beats COOL_AUTO_24.
        return candidates.minWithOrNull(
            compareBy(
                { preset ->
                    when {
                        fan == null -> 0
                        preset.fan == fan -> 0
                        preset.fan == "AUTO" -> 1
                        preset.fan == null -> 2
                        else -> 3
                    }
                },
                { preset ->
                    val hasSwing = "SWING" in preset.modifiers
                    if (preferSwing == hasSwing) 0 else 1
                },
                { preset ->
                    when {
                        // With no temperature asked, temperature-less presets win; a missing
                        // temperature scores 100, behind any distance under 100.
                        temp == null -> if (preset.temp == null) 0 else 1
                        preset.temp != null -> kotlin.math.abs(preset.temp - temp)
                        else -> 100
                    }
                },
                { it.modifiers.size },
                { it.buttonName },
            ),
        )
    }

    fun formatTokenLabel(token: String): String {
        // HEAT_COOL becomes Heat Cool; doubled underscores leave no empty words.
        return token.split('_').filter { it.isNotEmpty() }.joinToString(" ") { w ->
            w.lowercase().replaceFirstChar { ch -> ch.uppercase() }
        }
    }

    private fun modeOrderIndex(mode: String): Int {
        val idx = preferredModeOrder.indexOf(mode)
        return if (idx >= 0) idx else Int.MAX_VALUE
    }

    private fun fanOrderIndex(fan: String): Int {
        val idx = preferredFanOrder.indexOf(fan)
        return if (idx >= 0) idx else Int.MAX_VALUE
    }

    /**
     * ON-style keys sort first, OFF-style next, everything else last; the sort is stable within a
     * rank.
     */
    private fun powerSortKey(key: String): Int = when (key.uppercase()) {
        "ON", "POWER", "POWER_ON" -> 0
        "OFF", "POWER_OFF" -> 1
        else -> 2
    }
}
