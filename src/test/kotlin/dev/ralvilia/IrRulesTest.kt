/*
 * Pins the pure rules under the IR tab with plain JUnit and no Android runner. The tests cover
 * Encoders' frame timings for NEC, SIRC and RC5X, and LgAc's choice of commands and its frame.
 * They also cover ProfileCodec's validation and Pronto import, ProfileQr's chunked frames and
 * their reassembly, RemoteWizard's state machine, and CatalogAcParser's reading of preset key
 * names. Inputs come from the tv helper or from literals, and results are compared by exact
 * equality, so any change in a rule shows as a failed assertion.
 */
package dev.ralvilia

import dev.ralvilia.ir.AcFan
import dev.ralvilia.ir.AcMode
import dev.ralvilia.ir.AcState
import dev.ralvilia.ir.Encoders
import dev.ralvilia.ir.IrButton
import dev.ralvilia.ir.LgAc
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.ProfileQr
import dev.ralvilia.ir.Protocol
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import dev.ralvilia.ir.SendResult
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the IR tab's jobs rest on: encoders, the profile format, QR framing, the wizard, AC keys. */
class IrRulesTest {
    /**
     * Builds an NEC TV profile at address 4 whose keys all send command 8, so profiles differ only
     * in id, brand and key names.
     */
    private fun tv(id: String, brand: String, vararg keys: String) = RemoteProfile(
        version = 1, id = id, name = "TV $id", deviceType = "TV", brand = brand, protocol = "NEC", address = 4,
        buttons = keys.associateWith { IrButton(command = 8) },
    )

    @Test
    fun necAndLgFramesMatchTheirWireFormat() {
        val nec = Encoders.encode(Protocol.NEC, 4, 8)
        // The expected 32-bit word for address 4 and command 8; the line below reads it low bit
        // first.
        val word = 0xF708FB04L
        // Each bit is a 560 mark followed by a 1680 space for a 1 or a 560 space for a 0.
        val bits = (0 until 32).flatMap { listOf(560, if ((word ushr it) and 1L == 1L) 1680 else 560) }
        // The whole frame is the 8960/4480 header, the 64 bit entries and a closing 560 mark: 2 +
        // 64 + 1 = 67 timings.
        assertEquals(listOf(8960, 4480) + bits + 560, nec.first.timings)
        assertEquals(38000, nec.first.carrierHz)
        // A held key's repeat is the short header plus one mark, and periodUs of 110_000 is 110
        // ms.
        assertEquals(listOf(8960, 2240, 560), nec.repeat.timings)
        assertEquals(110_000, nec.periodUs)
        // SIRC bursts three frames at once: minimumFrames carries the protocol's repeat count.
        assertEquals(3, Encoders.encode(Protocol.SIRC12, 1, 21).minimumFrames)
        // RC5X sends command bit 6 inverted in the field bit, so its low commands are RC5's frames.
        assertEquals(Encoders.encode(Protocol.RC5, 5, 12).first, Encoders.encode(Protocol.RC5X, 5, 12).first)
        // 76 is 12 with bit 6 set (12 + 64), so RC5X's frames for the two differ, while 12 alone
        // matches RC5.
        assertTrue(Encoders.encode(Protocol.RC5X, 5, 12).first != Encoders.encode(Protocol.RC5X, 5, 76).first)

        // The shared LgAc state is power on, cool mode, 24 degrees and an automatic fan.
        val on = AcState(power = true, mode = AcMode.COOL, temperature = 24, fan = AcFan.AUTO)
        // With no previous state, commands gives two codes; against a previous state that differs
        // only in temperature it gives one; switching power off gives a single different code.
        assertEquals(listOf(0x095, 0x1315), LgAc.commands(on, null))
        assertEquals(listOf(0x895), LgAc.commands(on, on.copy(temperature = 25)))
        assertEquals(listOf(0xC005), LgAc.commands(on.copy(power = false), on))
        // word and frame turn one command into its full transmitted value and its timings.
        assertEquals(0x880095E, LgAc.word(0x095))
        assertEquals(59, LgAc.frame(0x095).timings.size)
    }

    @Test
    fun profileCodecValidatesAndReadsPronto() {
        val good = tv("a", "LG", "POWER")
        // Encoding and then decoding returns an equal profile.
        assertEquals(good, ProfileCodec.decode(ProfileCodec.encode(good)).getOrThrow())
        // Each variant changes one field (a lowercase key, an AC protocol, the verified flag, an
        // unknown protocol, or a carrier on a coded button), and unchecked writes it raw, so
        // decode alone must refuse it.
        listOf(
            good.copy(buttons = mapOf("power" to IrButton(command = 8))),
            good.copy(acProtocol = "LG28_WALL"),
            good.copy(verified = true),
            good.copy(protocol = "NOPE"),
            good.copy(buttons = mapOf("POWER" to IrButton(command = 8, carrierHz = 38000))),
        ).forEach { assertTrue(it.toString(), ProfileCodec.decode(unchecked(it)).isFailure) }
        // Unknown or missing fields also fail.
        assertTrue(ProfileCodec.decode("{\"version\":1,\"extra\":0}").isFailure)

        // In Pronto raw form, 0000 marks learned timings and 006D is the carrier word, followed by
        // zero once-pairs and two repeat pairs. The carrier is 1000000 / (0x6D × 0.241246) ≈ 38029
        // Hz. Each count is multiplied by that 26.3 µs period, so 0x0157 = 343 cycles gives 9019.
        val pronto = ProfileCodec.pronto("0000 006D 0000 0002 0157 00AC 0015 0689").getOrThrow()
        assertEquals(IrButton(carrierHz = 38029, timings = listOf(9019, 4523, 552, 43993)), pronto)
        // An imported Pronto code becomes a RAW profile under brand Imported, with the device type
        // passed in.
        val imported = ProfileCodec.importedProfile(pronto, "Hall", deviceType = "FAN")
        assertEquals(listOf("FAN", "Imported", "RAW"), listOf(imported.deviceType, imported.brand, imported.protocol))
        // Declaring three repeat pairs while carrying only two fails, and so does a first word
        // other than 0000.
        assertTrue(ProfileCodec.pronto("0000 006D 0000 0003 0157 00AC 0015 0689").isFailure)
        assertTrue(ProfileCodec.pronto("0100 006D 0000 0002 0157 00AC 0015 0689").isFailure)
    }

    /** Encodes without validation, the way a hand-edited file would arrive. */
    private fun unchecked(profile: RemoteProfile): String = Json.encodeToString(RemoteProfile.serializer(), profile)

    @Test
    fun profileQrFramesRoundTripInAnyOrder() {
        // Sixty keys make the profile long enough that 64-character chunks yield more than two
        // frames.
        val profile = tv("qr", "LG", *(0 until 60).map { "K$it" }.toTypedArray())
        val frames = ProfileQr.frames(profile, chunkSize = 64)
        assertTrue(frames.size > 2 && frames.all { it.startsWith("RHP1/") })
        val assembler = ProfileQr.Assembler()
        val reversed = frames.reversed()
        // The frames are fed last first to show that order does not matter; the first one offered
        // gives Pending(1, total).
        assertEquals(ProfileQr.Scan.Pending(1, frames.size), assembler.offer(reversed[0]))
        // The same frame offered again is not counted twice.
        assertEquals(ProfileQr.Scan.Pending(1, frames.size), assembler.offer(reversed[0]))
        // A frame of another profile (other CRC) is refused without spoiling the set.
        assertEquals(ProfileQr.Scan.Invalid, assembler.offer(ProfileQr.frames(tv("x", "LG", "POWER")).single()))
        // Every frame but the last keeps the scan pending, and the last completes it with a
        // profile equal to the original.
        reversed.drop(1).dropLast(1).forEach { assertTrue(assembler.offer(it) is ProfileQr.Scan.Pending) }
        assertEquals(ProfileQr.Scan.Complete(profile), assembler.offer(reversed.last()))
        // Text without the frame prefix is refused.
        assertEquals(ProfileQr.Scan.Invalid, ProfileQr.Assembler().offer("hello"))
    }

    @Test
    fun wizardStepsThroughCandidates() {
        // Profiles a and b have POWER, while c has only MUTE; all three are LG TVs.
        val wizard = RemoteWizard(listOf(tv("a", "LG", "POWER"), tv("b", "LG", "POWER"), tv("c", "LG", "MUTE")))
        // The wizard starts at DEVICE, and choosing TV lists the brands found among TV profiles.
        assertEquals(RemoteWizard.Step.DEVICE, wizard.step)
        wizard.chooseDevice("TV")
        assertEquals(listOf("LG"), wizard.brands)
        assertEquals(RemoteWizard.BrandChoice.Selected, wizard.chooseBrand("LG"))
        // Only profiles with POWER can be tested.
        assertEquals(listOf("a", "b"), wizard.candidates.map { it.id })
        // Index 5 lies outside the two candidates, so it is refused.
        assertFalse(wizard.chooseProfile(5))
        assertTrue(wizard.chooseProfile(0))
        assertFalse(wizard.canConfirm)
        assertEquals(SendResult.UNSUPPORTED_CARRIER, wizard.test { SendResult.UNSUPPORTED_CARRIER })
        // A test send that reports a failure does not enable confirming.
        assertFalse(wizard.canConfirm)
        wizard.test { SendResult.SENT }
        // Answering no moves on to the next candidate, b, and returns null. Answering yes after a
        // successful test returns that profile and finishes the wizard.
        assertNull(wizard.respond(false))
        assertEquals("b", wizard.candidate!!.id)
        wizard.test { SendResult.SENT }
        assertEquals("b", wizard.respond(true)!!.id)
        assertEquals(RemoteWizard.Step.FINISHED, wizard.step)

        // The extra map adds brands by device type, so Sony is listed even though no profile has
        // it.
        val empty = RemoteWizard(listOf(tv("a", "LG", "MUTE")), mapOf("TV" to listOf("Sony")))
        empty.chooseDevice("TV")
        assertEquals(listOf("LG", "Sony"), empty.brands)
        // LG's only TV lacks POWER, leaving nothing to try, so the wizard goes straight to
        // EXHAUSTED. There, importing keeps the chosen device type, and back returns to BRAND.
        assertEquals(RemoteWizard.BrandChoice.AllCandidatesTried, empty.chooseBrand("LG"))
        assertEquals(RemoteWizard.Step.EXHAUSTED, empty.step)
        assertEquals("TV", empty.importDeviceType())
        empty.back()
        assertEquals(RemoteWizard.Step.BRAND, empty.step)
    }

    @Test
    fun catalogAcParserFindsPresets() {
        // Keys ending in a temperature parse as presets; COOL_QUIET has no temperature and ends up
        // among the extras with LED.
        val keys = listOf("ON", "POWER", "OFF", "TEMP_UP", "COOL_AUTO_24", "COOL_HIGH_22", "COOL_SWING_AUTO_26", "HEAT_COOL_25", "COOL_QUIET", "LED")
        val ac = RemoteProfile(1, "ac", "AC", "AC", "Generic", "NEC", buttons = keys.associateWith { IrButton(command = 1) })
        val analysis = CatalogAcParser.analyze(ac)
        assertEquals(listOf("ON", "POWER", "OFF"), analysis.powerButtons)
        assertEquals(listOf("TEMP_UP"), analysis.stepButtons)
        // Modes keep first-seen order, and HEAT_COOL_25 yields the two-word mode HEAT_COOL.
        assertEquals(listOf("COOL", "HEAT_COOL"), analysis.modes)
        assertEquals(listOf("COOL_QUIET", "LED"), analysis.extraButtons)
        // SWING is kept as a feature, separate from mode COOL, fan AUTO and temperature 26.
        assertEquals(ParsedAcPreset("COOL_SWING_AUTO_26", "COOL", "AUTO", 26, listOf("SWING")), CatalogAcParser.parseButtonKey("COOL_SWING_AUTO_26"))
        // Fans come back as AUTO, QUIET, HIGH, which is not the order of the keys.
        assertEquals(listOf("AUTO", "QUIET", "HIGH"), CatalogAcParser.fansForMode(analysis.presets, "COOL"))
        assertEquals(listOf(24, 26), CatalogAcParser.tempsFor(analysis.presets, "COOL", "AUTO"))
        // At 25, COOL_AUTO_24 is picked over COOL_SWING_AUTO_26. With the last argument true, the
        // swing preset wins even against an exact 24.
        assertEquals("COOL_AUTO_24", CatalogAcParser.findBestPreset(analysis.presets, "COOL", "AUTO", 25)!!.buttonName)
        assertEquals("COOL_SWING_AUTO_26", CatalogAcParser.findBestPreset(analysis.presets, "COOL", "AUTO", 24, true)!!.buttonName)
        // Each underscore-separated token is title-cased and the tokens are joined with spaces.
        assertEquals("Power On", CatalogAcParser.formatTokenLabel("POWER_ON"))
    }
}
