/*
 * Tests running and limiting scenes without Android. SceneRunner gets fake send and pause
 * functions, so its order of sends, its pauses and its failure handling can be read back.
 * BackupCodec's scene encoding is held to the editor's limits, and MacroTemplates is checked for
 * the steps each template builds from a MacroDevices set. The run helper records every command
 * sent and every pause requested, and returns both with the SceneResult.
 */
package dev.ralvilia

import dev.ralvilia.data.BackupCodec
import dev.ralvilia.data.MacroDevices
import dev.ralvilia.data.MacroTemplateKind
import dev.ralvilia.data.MacroTemplates
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.data.SceneRunner
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The scene runner, the scene limits the editor and backups share, and the macro templates. */
class ScenesRulesTest {
    /**
     * Builds a TV step targeting t; goOn is the step's continue-on-error flag.
     */
    private fun step(command: String, kind: StepKind = StepKind.TV, delayMs: Long = 0, goOn: Boolean = false) =
        SceneStep(kind, "t", command, delayMs, goOn)

    /** Runs [steps]; a step whose command is "fail" fails, "boom" throws. Returns the result, the sent commands and the pauses. */
    private fun run(vararg steps: SceneStep): Triple<SceneResult, List<String>, List<Long>> {
        val sent = mutableListOf<String>()
        val pauses = mutableListOf<Long>()
        val runner = SceneRunner(
            send = { s ->
                sent += s.command
                if (s.command == "boom") error("device gone")
                s.command != "fail"
            },
            pause = { pauses += it },
        )
        // runBlocking is needed because run suspends.
        return Triple(runBlocking { runner.run(Scene("s", "S", steps = steps.toList())) }, sent, pauses)
    }

    @Test
    fun continueOnErrorDecidesWhetherTheRunGoesOnAndFailedStepsAreOneBased() {
        val (stopped, sentStopped, _) = run(step("a"), step("fail"), step("b"))
        // a succeeds, then fail fails and stops the run: one success, failed step 2 counted from
        // 1, and b is never sent.
        assertEquals(SceneResult(1, listOf(2)), stopped)
        assertEquals(listOf("a", "fail"), sentStopped)

        val (went, sentWent, _) = run(step("fail", goOn = true), step("a"), step("boom", goOn = true), step("b"))
        // With continue-on-error, a false result and a thrown error both count as failures: fail
        // is step 1 and boom is step 3, while a and b succeed.
        assertEquals(SceneResult(2, listOf(1, 3)), went)
        assertEquals(listOf("fail", "a", "boom", "b"), sentWent)
    }

    @Test
    fun waitStepsAreNotSentAndIrStepsPauseAtLeast100Ms() {
        // The IR delay of 20 is raised to 100, the WAIT pauses 700 without sending, the zero-delay
        // TV step records no pause, and 250 stays 250. All four steps count as done.
        val (result, sent, pauses) = run(
            step("ir", StepKind.IR, delayMs = 20),
            SceneStep(StepKind.WAIT, delayMs = 700),
            step("tv", delayMs = 0),
            step("ir2", StepKind.IR, delayMs = 250),
        )
        assertEquals(SceneResult(4, emptyList()), result)
        assertEquals(listOf("ir", "tv", "ir2"), sent)
        assertEquals(listOf(100L, 700L, 250L), pauses)
    }

    @Test
    fun cancellingAStepCancelsTheRunInsteadOfFailingTheStep() {
        val runner = SceneRunner(send = { throw CancellationException("cancelled") }, pause = {})
        // Cancellation passes through even on a continue-on-error step, ending the run instead of
        // counting as a failure.
        assertThrows(CancellationException::class.java) {
            runBlocking { runner.run(Scene("s", "S", steps = listOf(step("a", goOn = true)))) }
        }
    }

    @Test
    fun backupsAcceptExactlyWhatTheEditorAllows() {
        // The editor caps names at 100 characters, scenes at 40 steps and delays at 0..30000 ms.
        val longest = Scene(
            "scene-1",
            "n".repeat(100),
            steps = List(40) { SceneStep(StepKind.WAIT, delayMs = 30_000) },
        )
        // The largest scene the limits allow round-trips unchanged.
        assertEquals(longest, BackupCodec.decodeScene(BackupCodec.encodeScene(longest)))
        // The cases are a 101-character name, a blank name, 41 steps, no steps, a 30001 ms delay,
        // an 81-character command and an id containing a space; each makes encoding throw
        // IllegalArgumentException.
        listOf(
            longest.copy(name = "n".repeat(101)),
            longest.copy(name = "  "),
            longest.copy(steps = longest.steps + SceneStep(StepKind.WAIT)),
            longest.copy(steps = emptyList()),
            longest.copy(steps = listOf(SceneStep(StepKind.WAIT, delayMs = 30_001))),
            longest.copy(steps = listOf(SceneStep(StepKind.IR, "tv", "K".repeat(81)))),
            longest.copy(id = "bad id"),
        ).forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { BackupCodec.encodeScene(bad) }
        }
    }

    @Test
    fun templatesBuildFromTheSavedDevices() {
        // All five device kinds are set, so the templates can fill every slot.
        val all = MacroDevices(tvId = "tv", soundbarId = "bar", acId = "ac", wifiTvId = "roku", computerId = "pc")
        val movie = MacroTemplates.movieNight(all)
        assertEquals(MacroTemplateKind.MOVIE_NIGHT.sceneId, movie.id)
        // The WAIT step has an empty target and command, hence the trailing spaces.
        assertEquals(
            listOf("IR tv POWER", "TV roku POWER", "IR bar POWER", "IR ac POWER", "WAIT  ", "TV roku HDMI_1", "IR tv MUTE", "COMPUTER pc media.cmd:play_pause"),
            movie.steps.map { "${it.kind} ${it.targetId} ${it.command}" },
        )
        assertEquals(1200L, movie.steps[4].delayMs)

        // Device ids are trimmed, so " pc " becomes pc.
        val work = MacroTemplates.workMode(MacroDevices(computerId = " pc "))
        assertEquals(listOf(StepKind.WAKE, StepKind.WAIT, StepKind.COMPUTER), work.steps.map { it.kind })
        assertEquals(listOf(1500L, 1000L, 200L), work.steps.map { it.delayMs })
        assertEquals("pc", work.steps[0].targetId)

        // Without a TV on Wi-Fi the IR TV switches input; all off is goodnight.
        assertEquals("INPUT", MacroTemplates.gamingHdmi(tvId = "tv").steps.last().command)
        // goodnight and allOff build equal scenes.
        assertEquals(MacroTemplates.goodnight(all), MacroTemplates.allOff(all))
        // With no device a template still holds one short wait, and every build is a valid scene.
        assertEquals(listOf(SceneStep(StepKind.WAIT, delayMs = 500)), MacroTemplates.gamingHdmi().steps)
        // Every built template must pass encodeScene's limits, so none of them throws.
        MacroTemplates.buildAll(all).forEach { BackupCodec.decodeScene(BackupCodec.encodeScene(it)) }
    }
}
