/*
 * Converts remote profiles to and from JSON and builds one-button profiles from raw timings or
 * learned Pronto hex. All of these paths end in validate, which throws on the first broken rule.
 * encode and importedProfile let that exception escape, while decode, raw and pronto return it as
 * a failed Result.
 */
package dev.ralvilia.ir

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

object ProfileCodec {
    private const val MAX_BUTTONS = 8_192
    private const val MAX_INPUT = 16_000_000
    private val json = Json { encodeDefaults = true; explicitNulls = false }

    /**
     * Validation runs first, so an invalid profile throws instead of being serialised.
     */
    fun encode(profile: RemoteProfile): String = json.encodeToString(validate(profile))

    fun decode(input: String): Result<RemoteProfile> = runCatching {
        require(input.length <= MAX_INPUT) { "Profile is too large" }
        validate(json.decodeFromString(input))
    }

    fun raw(hz: Int, microseconds: List<Int>): Result<IrButton> = runCatching {
        // The IrFrame is built and then discarded; any exception it throws fails the Result.
        IrFrame(hz, microseconds)
        IrButton(carrierHz = hz, timings = microseconds.toList())
    }

    fun pronto(input: String): Result<IrButton> = runCatching {
        require(input.length <= MAX_INPUT) { "Pronto code is too large" }
        val words = input.trim().split(Regex("\\s+")).map {
            require(it.length == 4)
            it.toInt(16).also { word -> require(word in 0..0xFFFF) }
        }
        require(words.size >= 6 && words[0] == 0 && words[1] > 0) { "Expected learned Pronto 0000" }
        // Words 2 and 3 count burst pairs. With 2 introduction pairs and 1 repeat pair, exactly 4
        // + 4 + 2 = 10 words are required.
        val introduction = words[2] * 2
        val repeat = words[3] * 2
        require(words.size == 4 + introduction + repeat) { "Invalid Pronto burst count" }
        // Pronto carrier word is expressed in units of 0.241246 µs
        val periodMicroseconds = words[1] * 0.241246
        // A carrier word of 109 gives a period near 26.296 µs, which rounds to a frequency of
        // 38029 Hz.
        val frequency = 1_000_000 / periodMicroseconds
        val timings = words.drop(4).map { (it * periodMicroseconds).roundToInt() }
        IrButton(
            carrierHz = frequency.roundToInt(),
            timings = if (introduction == 0) timings else timings.take(introduction),
            repeat = if (introduction == 0) emptyList() else timings.drop(introduction),
        ).also { it.press(Protocol.RAW, 0, false) }
    }

    fun importedProfile(button: IrButton, name: String, key: String = "POWER", deviceType: String = "TV"): RemoteProfile {
        val profile = RemoteProfile(
            version = 1, id = UUID.randomUUID().toString(), name = name, deviceType = deviceType,
            brand = "Imported", protocol = Protocol.RAW.name, buttons = mapOf(key to button),
        )
        return validate(profile)
    }

    private fun validate(profile: RemoteProfile): RemoteProfile {
        require(profile.version == 1) { "Unsupported profile version" }
        require(profile.id.isNotBlank() && profile.id.length <= 100)
        require(profile.name.isNotBlank() && profile.name.length <= 100)
        require(profile.brand.isNotBlank() && profile.brand.length <= 100)
        require(profile.deviceType in ApplianceTypes.all)
        // Because && binds tighter than ||, a non-null acProtocol is allowed only on an AC profile
        // using one of the two listed IDs.
        require(
            profile.acProtocol == null || profile.deviceType == "AC" &&
                profile.acProtocol in setOf(LgAc.ID, UnionaireArtify.ID),
        )
        require(profile.buttons.size in 1..MAX_BUTTONS)
        require(!profile.verified || !profile.source.isNullOrBlank() && !profile.licence.isNullOrBlank())
        // valueOf throws for an unknown protocol name, which rejects the profile just as a failed
        // require does.
        val protocol = Protocol.valueOf(profile.protocol)
        profile.buttons.forEach { (key, button) ->
            require(key.matches(Regex("[A-Z0-9_]{1,32}")))
            button.press(protocol, profile.address, false)
        }
        return profile
    }
}
