/*
 * Builds the four preset macro scenes (movie night, goodnight, work mode and gaming on HDMI 2)
 * from an optional set of device ids. Each builder normalizes the ids, appends steps only for
 * devices that are present, and hands the list to finalizeScene. finalizeScene caps the list,
 * fills in a list that would otherwise be empty, and wraps it with the kind's scene id and name.
 * The overloads with five nullable strings just pack those values into MacroDevices and delegate.
 * The `all` list pairs each kind with a description and its builder, so buildAll can run every
 * builder against one device set.
 */
package dev.ralvilia.data

object MacroTemplates {
    /**
     * The order of this list sets the order of the scenes that buildAll returns.
     */
    val all: List<MacroTemplate> = listOf(
        MacroTemplate(MacroTemplateKind.MOVIE_NIGHT, MacroTemplateKind.MOVIE_NIGHT.defaultName, "Power on display, soundbar, and AC, switch input, and start playback") { ids -> movieNight(ids) },
        MacroTemplate(MacroTemplateKind.GOODNIGHT, MacroTemplateKind.GOODNIGHT.defaultName, "Power down TV, soundbar, and AC and mute PC media") { ids -> goodnight(ids) },
        MacroTemplate(MacroTemplateKind.WORK_MODE, MacroTemplateKind.WORK_MODE.defaultName, "Wake PC, mute distraction audio, and condition the room") { ids -> workMode(ids) },
        MacroTemplate(MacroTemplateKind.GAMING_HDMI, MacroTemplateKind.GAMING_HDMI.defaultName, "Turn on display and soundbar and switch to HDMI 2") { ids -> gamingHdmi(ids) }
    )

    /**
     * first throws NoSuchElementException if a kind has no entry in `all`.
     */
    fun byKind(kind: MacroTemplateKind) = all.first { it.kind == kind }

    fun buildAll(devices: MacroDevices) = all.map { it.build(devices) }

    fun buildAll(tvId: String? = null, soundbarId: String? = null, acId: String? = null, wifiTvId: String? = null, computerId: String? = null) =
        buildAll(MacroDevices(tvId, soundbarId, acId, wifiTvId, computerId))

    fun movieNight(tvId: String? = null, soundbarId: String? = null, acId: String? = null, wifiTvId: String? = null, computerId: String? = null) =
        movieNight(MacroDevices(tvId, soundbarId, acId, wifiTvId, computerId))

    fun movieNight(devices: MacroDevices): Scene {
        val (tvId, soundbarId, acId, wifiTvId, computerId) = devices.normalized()
        val steps = buildList {
            // Powers displays first, then audio, then AC, so the display warm-up wait below covers
            // all of them.
            tvId?.let { add(SceneStep(StepKind.IR, it, "POWER", 300)) }
            wifiTvId?.let { add(SceneStep(StepKind.TV, it, "POWER", 300)) }
            soundbarId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250)) }
            acId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250)) }
            // The wait is added only when some display was powered on, so that the input switch
            // that follows reaches a display that is already awake.
            if (tvId != null || wifiTvId != null) add(SceneStep(StepKind.WAIT, delayMs = 1200))
            // The network TV takes priority: when wifiTvId is set, it switches to HDMI_1 and the
            // IR INPUT step is skipped, even if tvId is also present.
            if (wifiTvId != null) add(SceneStep(StepKind.TV, wifiTvId, "HDMI_1", 300, true))
            else tvId?.let { add(SceneStep(StepKind.IR, it, "INPUT", 300, true)) }
            // TV speakers are muted only when a soundbar is there to carry the sound. With just
            // tvId and soundbarId, the scene is IR POWER on the TV, IR POWER on the soundbar, WAIT
            // 1200, IR INPUT and IR MUTE, which makes five steps.
            if (tvId != null && soundbarId != null) add(SceneStep(StepKind.IR, tvId, "MUTE", 200, true))
            computerId?.let { add(SceneStep(StepKind.COMPUTER, it, "media.cmd:play_pause", continueOnError = true)) }
        }
        return finalizeScene(MacroTemplateKind.MOVIE_NIGHT, true, steps)
    }

    fun goodnight(tvId: String? = null, soundbarId: String? = null, acId: String? = null, wifiTvId: String? = null, computerId: String? = null) =
        goodnight(MacroDevices(tvId, soundbarId, acId, wifiTvId, computerId))

    fun goodnight(devices: MacroDevices): Scene {
        val (tvId, soundbarId, acId, wifiTvId, computerId) = devices.normalized()
        val steps = buildList {
            // Power-off only, so there is no display wait and the computer is muted rather than
            // woken.
            wifiTvId?.let { add(SceneStep(StepKind.TV, it, "POWER", 250, true)) }
            tvId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250, true)) }
            soundbarId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250, true)) }
            acId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250, true)) }
            computerId?.let { add(SceneStep(StepKind.COMPUTER, it, "media.cmd:mute", continueOnError = true)) }
        }
        return finalizeScene(MacroTemplateKind.GOODNIGHT, true, steps)
    }

    /**
     * allOff is a plain alias for goodnight, in both overloads.
     */
    fun allOff(tvId: String? = null, soundbarId: String? = null, acId: String? = null, wifiTvId: String? = null, computerId: String? = null) =
        goodnight(tvId, soundbarId, acId, wifiTvId, computerId)

    fun allOff(devices: MacroDevices) = goodnight(devices)

    fun workMode(tvId: String? = null, soundbarId: String? = null, acId: String? = null, wifiTvId: String? = null, computerId: String? = null) =
        workMode(MacroDevices(tvId, soundbarId, acId, wifiTvId, computerId))

    fun workMode(devices: MacroDevices): Scene {
        val (tvId, soundbarId, acId, wifiTvId, computerId) = devices.normalized()
        val steps = buildList {
            // The wake step comes before any other command to the computer, and a fixed wait
            // separates them.
            computerId?.let {
                add(SceneStep(StepKind.WAKE, it, delayMs = 1500, continueOnError = true))
                add(SceneStep(StepKind.WAIT, delayMs = 1000))
                add(SceneStep(StepKind.COMPUTER, it, "media.cmd:mute", 200, true))
            }
            acId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250, true)) }
            // Audio devices are muted rather than powered off, while the AC is toggled.
            soundbarId?.let { add(SceneStep(StepKind.IR, it, "MUTE", 200, true)) }
            wifiTvId?.let { add(SceneStep(StepKind.TV, it, "MUTE", 200, true)) }
            tvId?.let { add(SceneStep(StepKind.IR, it, "MUTE", 200, true)) }
        }
        // This scene and gamingHdmi are built as non-favorites, while movieNight and goodnight
        // pass true.
        return finalizeScene(MacroTemplateKind.WORK_MODE, false, steps)
    }

    fun gamingHdmi(tvId: String? = null, soundbarId: String? = null, acId: String? = null, wifiTvId: String? = null, computerId: String? = null) =
        gamingHdmi(MacroDevices(tvId, soundbarId, acId, wifiTvId, computerId))

    fun gamingHdmi(devices: MacroDevices): Scene {
        val (tvId, soundbarId, acId, wifiTvId, computerId) = devices.normalized()
        val steps = buildList {
            tvId?.let { add(SceneStep(StepKind.IR, it, "POWER", 300)) }
            wifiTvId?.let { add(SceneStep(StepKind.TV, it, "POWER", 300)) }
            soundbarId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250)) }
            // This mirrors movieNight but selects HDMI_2, leaves the TV unmuted and wakes the
            // computer instead of sending it a media command.
            acId?.let { add(SceneStep(StepKind.IR, it, "POWER", 250, true)) }
            if (tvId != null || wifiTvId != null) add(SceneStep(StepKind.WAIT, delayMs = 1200))
            if (wifiTvId != null) add(SceneStep(StepKind.TV, wifiTvId, "HDMI_2", 300, true))
            else tvId?.let { add(SceneStep(StepKind.IR, it, "INPUT", 300, true)) }
            computerId?.let { add(SceneStep(StepKind.WAKE, it, delayMs = 500, continueOnError = true)) }
        }
        return finalizeScene(MacroTemplateKind.GAMING_HDMI, false, steps)
    }

    /**
     * The scene id and name come from the kind, and favorite is passed through unchanged.
     */
    private fun finalizeScene(kind: MacroTemplateKind, favorite: Boolean, steps: List<SceneStep>): Scene {
        // Cap the scene length; an empty scene gets a single short wait step.
        val safeSteps = if (steps.isNotEmpty()) {
            // No builder here yields more than eight steps (movieNight with all five ids), so the
            // cap of 40 never trims these presets.
            steps.take(40)
        } else {
            // For example, goodnight() called with no ids yields a scene with one 500 ms wait.
            listOf(SceneStep(StepKind.WAIT, delayMs = 500))
        }
        return Scene(kind.sceneId, kind.defaultName, favorite, safeSteps)
    }
}
