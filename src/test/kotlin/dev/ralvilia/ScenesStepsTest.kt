/*
 * Runs runSavedScene directly, one step kind per test, with run forcing continueOnError on every
 * step so a failure never stops the rest and the SceneResult can list each failed position. Three
 * records are compared after each run: the frames the IR shadow kept in sent, the "type target ok"
 * strings the recorder callback appends to recorded, and the toggles map the executor writes into.
 * setUp installs the software keystore and resets the shadow before any lazy field is first built.
 */
package dev.ralvilia

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.ShadowConsumerIrManager.Sent
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.AcState
import dev.ralvilia.ir.Encoders
import dev.ralvilia.ir.LgAcRemote
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.Protocol
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * runSavedScene's executor, one kind at a time, over the real transmitter (ConsumerIrManager's
 * shadow), an offline DesktopViewModel and a Wi-Fi TV store, with every step continuing on error so
 * the result lists each step that failed.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowConsumerIrManager::class])
class ScenesStepsTest {
    @get:Rule val temp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val sent = ShadowConsumerIrManager.sent
    private val recorded = mutableListOf<String>()
    private val toggles = mutableMapOf<String, Boolean>()
    private val desktop by lazy { DesktopViewModel(context) }
    /**
     * Lazy so temp.root is first read only after the TemporaryFolder rule has created the folder,
     * giving each test its own DataStore file.
     */
    private val store by lazy {
        WifiTvStore(PreferenceDataStoreFactory.create { File(temp.root, "wifi_tv.preferences_pb") })
    }

    private fun profile(name: String): RemoteProfile =
        ProfileCodec.decode(context.assets.open("profiles/$name.json").reader().readText()).getOrThrow()

    private val tv by lazy { profile("lg_tv") }

    @Before
    fun setUp() {
        SoftwareKeystore.install()
        ShadowConsumerIrManager.reset()
    }

    @After fun tearDown() = resetRemoteDatabase()

    /**
     * Every step is copied with continueOnError = true; remotes defaults to the LG TV profile
     * alone and the resolver to one that finds nothing, so a full-profile lookup fails unless a
     * test passes its own resolver.
     */
    private fun run(
        vararg steps: SceneStep,
        remotes: List<RemoteProfile> = listOf(tv),
        computers: List<ComputerRow> = emptyList(),
        resolver: suspend (String) -> RemoteProfile? = { null },
    ): SceneResult = runBlocking {
        runSavedScene(
            context,
            Scene("s", "S", steps = steps.map { it.copy(continueOnError = true) }),
            remotes,
            computers,
            ConsumerIrTransmitter(context),
            desktop,
            store,
            WifiTvClient(),
            toggles,
            { type, target, ok -> recorded += "$type $target $ok" },
            resolver,
        )
    }

    private fun ir(target: String, command: String) = SceneStep(StepKind.IR, target, command)

    private fun nec(command: Int) = Encoders.encode(Protocol.NEC, 4, command).first.let { Sent(it.carrierHz, it.timings) }

    @Test
    fun irStepsSendTheButtonFlipTheToggleAndFallBackToTheFullProfile() {
        // Listed under id "big" with no buttons, so MUTE can only be found through the resolver,
        // which returns the full profile under that same id.
        val summary = tv.copy(id = "big", buttons = emptyMap())
        val result = run(
            ir(tv.id, "POWER"),
            ir(tv.id, "NO_SUCH_KEY"),
            ir("big", "MUTE"),
            ir("missing", "POWER"),
            remotes = listOf(tv, summary),
            resolver = { id -> if (id == "big") tv.copy(id = "big") else null },
        )
        // The steps run as POWER ok, NO_SUCH_KEY failed, big MUTE ok and missing failed, giving
        // two successes and failures at the 1-based positions 2 and 4.
        assertEquals(SceneResult(2, listOf(2, 4)), result)
        // Only the two successful IR steps emit a frame; the unknown key and the missing remote
        // send nothing.
        assertEquals(listOf(nec(8), nec(9)), sent.toList())
        // The missing remote records nothing, and the copy under "big" keeps the profile's name,
        // so its entry also reads LG TV; in toggles below, tv.id is flipped by steps 1 and 2, true
        // then back to false, big only by step 3, and missing never appears.
        assertEquals(listOf("ir.press LG TV true", "ir.press LG TV false", "ir.press LG TV true"), recorded)
        // Each run flips the stored state, a failed send included.
        assertEquals(mapOf(tv.id to false, "big" to true), toggles)
    }

    @Test
    fun lgWallPowerStepsGoThroughTheAirConditionerState() {
        // The expected frames are captured by sending the off state straight through LgAcRemote,
        // then cleared so the scene's run is compared on its own.
        LgAcRemote(ConsumerIrTransmitter(context)).send(AcState(false))
        val off = sent.toList()
        sent.clear()
        val ac = profile("lg_ac")
        assertEquals(SceneResult(1, emptyList()), run(ir(ac.id, "OFF"), remotes = listOf(ac)))
        assertEquals(off, sent.toList())
    }

    @Test
    fun otherKindsFailWithoutTheirDeviceAndWaitAlwaysSucceeds() {
        val noMac = ComputerRow("pc", "Desk", "10.77.0.2", 8443, "", 0)
        runBlocking { store.save(WifiTvDevice("tv-roku", "Den Roku", "10.77.0.3", 8060, WifiTvProtocol.ROKU_ECP)) }
        val result = run(
            // Offline: a computer step is never sent to another computer.
            SceneStep(StepKind.COMPUTER, "pc", "media.cmd:next"),
            SceneStep(StepKind.WAKE, "pc"),
            SceneStep(StepKind.TV, "gone", "POWER"),
            SceneStep(StepKind.TV, "tv-roku", "NOT_A_KEY"),
            // No MAC address saved for this TV.
            SceneStep(StepKind.TV, "tv-roku", "wake"),
            SceneStep(StepKind.WAIT),
            computers = listOf(noMac),
        )
        // Steps 1 to 5 fail and only the WAIT at position 6 succeeds.
        assertEquals(SceneResult(1, listOf(1, 2, 3, 4, 5)), result)
        // Only the three TV steps leave entries, written as target:command; the COMPUTER and WAKE
        // failures add none here.
        assertEquals(listOf("tv.press gone:POWER false", "tv.press tv-roku:NOT_A_KEY false", "tv.press tv-roku:wake false"), recorded)
    }
}
