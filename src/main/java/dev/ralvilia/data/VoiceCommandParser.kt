/*
 * Turns one spoken or typed transcript into a single VoiceAction by testing regular expressions in
 * a fixed priority order and returning the first that gives a non-empty result. parse strips wake
 * words and polite openers and takes an optional leading "on the <device>" target. It tries typing
 * and search on this lightly cleaned text, then removes trailing fillers and tries scenes and app
 * launch. Last, it tests a lowercased, single-spaced copy against input, channel, mute, volume,
 * power, device and media patterns. The helpers only clean strings and split off device targets,
 * and the object holds no state that changes between calls.
 */
package dev.ralvilia.data

import java.util.Locale

object VoiceCommandParser {

    /**
     * The order of the checks below is part of the grammar: earlier forms win, so moving a block
     * changes which action an ambiguous phrase produces. A target given as a leading "on the
     * <device>" always overrides one found at the end of the command.
     */
    fun parse(rawText: String): VoiceAction {
        // Every Unrecognized result carries rawText exactly as received, not the trimmed or
        // cleaned form.
        if (rawText.isBlank()) return VoiceAction.Unrecognized(rawText)

        var working = rawText.trim()
        working = stripLeadingFillers(working)
        if (working.isBlank()) return VoiceAction.Unrecognized(rawText)

        var leadingTarget: String? = null
        // "on the living room tv, mute please" gives leadingTarget "living room tv" and leaves
        // "mute please" to be parsed.
        val leadingMatch = leadingDevicePrefix.matchEntire(working)
        if (leadingMatch != null) {
            leadingTarget = normalizeTarget(leadingMatch.groupValues[1])
            // Fillers are stripped again because they can follow the device phrase, as in "on the
            // tv, could you mute".
            working = stripLeadingFillers(leadingMatch.groupValues[2].trim())
        }
        if (working.isBlank()) return VoiceAction.Unrecognized(rawText)

        // Typing is tried first and without trailing cleanup, so "type hello please!" sends "hello
        // please!" as it stands; a later check would otherwise claim text the user meant to enter.
        typePrefix.matchEntire(working)?.let { match ->
            val (payload, suffixTarget) = extractPayloadAndTarget(match.groupValues[1].trim(), stripTrailingPunct = false)
            if (payload.isNotEmpty()) return VoiceAction.TypeText(payload, leadingTarget ?: suffixTarget)
        }

        // This must come before searchPrefix, which would otherwise accept "search on the tv for
        // cats" with "on the tv for cats" as the query.
        searchScopedPrefix.matchEntire(working)?.let { match ->
            val scoped = normalizeTarget(match.groupValues[1])
            // Any target at the end of the query is discarded; the scoped device, or a leading
            // one, decides. "search on the roku for cats" gives query "cats" and target "roku".
            val (query, _) = extractPayloadAndTarget(match.groupValues[2].trim(), stripTrailingPunct = true)
            if (query.isNotEmpty()) return VoiceAction.Search(query, leadingTarget ?: scoped)
        }

        // Here a trailing device is kept: "search for cats on the tv please" gives query "cats"
        // and target "tv".
        searchPrefix.matchEntire(working)?.let { match ->
            val (query, suffixTarget) = extractPayloadAndTarget(match.groupValues[1].trim(), stripTrailingPunct = true)
            if (query.isNotEmpty()) return VoiceAction.Search(query, leadingTarget ?: suffixTarget)
        }

        // From here on, courtesy words and closing punctuation are gone, so "mute, please." is
        // handled as "mute".
        val cleaned = stripTrailingFillers(working)
        if (cleaned.isBlank()) return VoiceAction.Unrecognized(rawText)

        // Both explicit scene forms accept open and launch, so "open the scene movie night" runs
        // the scene "movie night" instead of launching an app.
        explicitScenePrefix.matchEntire(cleaned)?.let { match ->
            val query = cleanSceneQuery(match.groupValues[1])
            if (query.isNotEmpty()) return VoiceAction.RunScene(query)
        }
        // "activate movie night routine" gives the scene "movie night".
        explicitSceneSuffix.matchEntire(cleaned)?.let { match ->
            val query = cleanSceneQuery(match.groupValues[1])
            if (query.isNotEmpty()) return VoiceAction.RunScene(query)
        }
        // Only run, start, execute, activate and trigger reach this form; bare "open" and "launch"
        // fall through to app launch.
        scenePrefix.matchEntire(cleaned)?.let { match ->
            val query = cleanSceneQuery(match.groupValues[1])
            if (query.isNotEmpty()) {
                // scenePrefix accepts any "start X" but "start app X", which launches the app. The
                // query is already cleaned, so "start the music" gives "music" and becomes
                // Media("play"). "run music" stays a scene.
                if (cleaned.startsWith("start ", ignoreCase = true) &&
                    query.lowercase(Locale.ROOT) in mediaPlayStartWords) {
                    return VoiceAction.Media("play")
                }
                return VoiceAction.RunScene(query)
            }
        }

        // "open the app netflix on the tv" becomes LaunchApp("netflix", "tv"), and "open netflix
        // app" gives "netflix" once cleanAppName drops the trailing noun.
        val launchMatch = launchAppPrefix.matchEntire(cleaned)
        if (launchMatch != null) {
            val (appRaw, suffixTarget) = extractPayloadAndTarget(launchMatch.groupValues[1].trim(), stripTrailingPunct = true)
            val app = cleanAppName(appRaw)
            if (app.isNotEmpty()) return VoiceAction.LaunchApp(app, leadingTarget ?: suffixTarget)
        }

        // Every later pattern sees this lowercase, single-spaced form, while leadingTarget found
        // earlier still applies.
        val norm = cleaned.lowercase(Locale.ROOT).replace(whitespace, " ").trim()

        // Input switching is tested before device selection, because "select input hdmi 2" and
        // "switch to hdmi 1" would otherwise match switchDevicePattern and name a device "input
        // hdmi 2" or "hdmi 1".
        parseSwitchInput(norm)?.let { return it }

        // Both channel patterns accept a trailing "on the <device>", but it is not carried into
        // the action.
        if (channelUpPattern.matches(norm)) return VoiceAction.Channel(1)
        if (channelDownPattern.matches(norm)) return VoiceAction.Channel(-1)

        // Mute comes before power because powerVerbFirst would read "turn on mute" as powering on
        // a device named "mute" and "turn off mute" as powering one off.
        parseMute(norm, leadingTarget)?.let { return it }
        parseVolume(norm, leadingTarget)?.let { return it }
        parsePower(norm, leadingTarget)?.let { return it }

        // "switch to the living room tv" gives SwitchDevice("living room tv"); a bare placeholder
        // such as "use it" cleans to empty and falls through to media.
        switchDevicePattern.matchEntire(norm)?.let { match ->
            val deviceTarget = cleanDeviceQuery(match.groupValues[1])
            if (deviceTarget.isNotEmpty()) return VoiceAction.SwitchDevice(deviceTarget)
        }

        // Media words are tried last, after every device-specific form.
        parseMedia(norm)?.let { return it }

        return VoiceAction.Unrecognized(rawText)
    }

    // A filler that would leave nothing behind is kept as part of the command.
    private fun stripLeadingFillers(input: String): String {
        var output = input.trimStart()
        // Wake and polite prefixes are removed in any order, as often as they appear: "hey
        // ralvilia, can you please mute" gives "mute". Each filler must be followed by a
        // separator or the end, so "hidden" and "justice" are kept whole.
        while (output.isNotEmpty()) {
            // "hey remote hub, could you please mute" loses the wake phrase, then "could you",
            // then "please", leaving "mute".
            val wake = wakePrefix.find(output)
            if (wake != null && wake.range.first == 0) {
                val next = output.substring(wake.range.last + 1).trimStart()
                if (next.isEmpty()) return output
                output = next
                continue
            }
            val polite = politePrefix.find(output)
            if (polite != null && polite.range.first == 0) {
                val next = output.substring(polite.range.last + 1).trimStart()
                if (next.isEmpty()) return output
                output = next
                continue
            }
            break
        }
        return output
    }

    /**
     * Punctuation is removed both before and after the polite words because trailingPolite is
     * anchored at the end: "mute please." needs the first pass, and "volume up. please" needs the
     * last one to go from "volume up." to "volume up".
     */
    private fun stripTrailingFillers(input: String): String {
        var text = input.trim()
        text = trailingPunctuation.replace(text, "")
        text = trailingPolite.replace(text, "").trim()
        return trailingPunctuation.replace(text, "").trim()
    }

    /**
     * Returns the payload with an optional normalized device target split off. A payload wrapped
     * in quotes is taken literally, so "type \"watch on the tv\"" types the whole phrase with no
     * target.
     */
    private fun extractPayloadAndTarget(rawPayload: String, stripTrailingPunct: Boolean): Pair<String, String?> {
        var payload = rawPayload.trim()
        if (stripTrailingPunct) {
            // Only search and app names are cleaned here; typed text keeps its trailing words and
            // punctuation.
            payload = trailingPunctuation.replace(trailingPolite.replace(payload, "").trim(), "").trim()
        }

        if (payload.length >= 2 && (payload.first() == '"' || payload.first() == '\'')) {
            val quote = payload.first()
            val closing = payload.indexOf(quote, 1)
            // closing > 1 rejects an empty pair such as two adjacent quotes; with no closing quote
            // the payload goes to the checks below unchanged.
            if (closing > 1) {
                val quoted = payload.substring(1, closing)
                val rest = payload.substring(closing + 1).trim()
                // The quoted content is returned without trimming, so spaces inside the quotes
                // survive.
                if (rest.isEmpty()) return Pair(quoted, null)
                // A quoted payload followed by "on the tv" gives the quoted text and "tv"; any
                // other text after the closing quote falls through, and the whole payload, quotes
                // included, is tested below.
                val restMatch = Regex(
                    "^(?:on|to|in)\\s+(?:the\\s+)?($DEVICE_TARGET_PATTERN)$",
                    RegexOption.IGNORE_CASE
                ).matchEntire(trailingPunctuation.replace(rest, "").trim())
                if (restMatch != null) return Pair(quoted, normalizeTarget(restMatch.groupValues[1]))
            }
        }

        // The device phrase must close the payload, so "cats on the tv" gives ("cats", "tv") while
        // "tv shows about cats" gets no target.
        trailingKnownTarget.matchEntire(payload)?.let { match ->
            val payloadPart = match.groupValues[1].trim()
            val targetPart = normalizeTarget(match.groupValues[2])
            // phrasalOnVerb keeps "type turn on tv" as the text "turn on tv" instead of typing
            // "turn" on a device called "tv".
            if (payloadPart.isNotEmpty() && !phrasalOnVerb.containsMatchIn(payloadPart) && targetPart != null) {
                return Pair(stripOuterQuotes(payloadPart), targetPart)
            }
        }

        return Pair(stripOuterQuotes(payload), null)
    }

    /**
     * Removes one pair of straight quotes only when both ends carry the same kind; a single quote
     * at one end and a double quote at the other are left in place.
     */
    private fun stripOuterQuotes(value: String): String {
        var text = value.trim()
        if (text.length >= 2) {
            val first = text.first()
            val last = text.last()
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                text = text.substring(1, text.length - 1).trim()
            }
        }
        return text
    }

    /**
     * Returns null so parse can go on when none of the three input forms fit; a trailing "on the
     * <device>" is accepted but not put into the action.
     */
    private fun parseSwitchInput(norm: String): VoiceAction.SwitchInput? {
        hdmiPattern.matchEntire(norm)?.let { match ->
            val n = parseSmallNumber(match.groupValues[1]) ?: return null
            return VoiceAction.SwitchInput("HDMI_$n")
        }

        namedInputPattern.matchEntire(norm)?.let { match ->
            val arc = match.groupValues[1]
            val avKind = match.groupValues[2]
            val avNum = match.groupValues[3]
            val other = match.groupValues[4]
            // "input hdmi arc" and "switch to earc" give "ARC", "source a/v 2" gives "AV_2",
            // "input aux" gives "AUX", "switch to dp" gives "DISPLAYPORT" and "input optical"
            // gives "OPTICAL".
            val key = when {
                arc.isNotEmpty() -> "ARC"
                avKind.isNotEmpty() -> {
                    val base = avKind.replace("/", "").uppercase(Locale.ROOT)
                    if (avNum.isNotEmpty()) "${base}_$avNum" else base
                }
                other.equals("dp", true) || other.equals("displayport", true) -> "DISPLAYPORT"
                else -> other.uppercase(Locale.ROOT)
            }
            return VoiceAction.SwitchInput(key)
        }

        // "input", "next source" and "source select" all give the generic "INPUT" key.
        if (cycleInputPattern.matches(norm)) return VoiceAction.SwitchInput("INPUT")
        return null
    }

    /**
     * Unmute and toggle forms are tried before mutePattern, which would otherwise read "mute off"
     * or "mute toggle" as muting a device called "off" or "toggle". The toggle forms pass muted =
     * null.
     */
    private fun parseMute(norm: String, leadingTarget: String?): VoiceAction.SetMute? {
        unmutePattern.matchEntire(norm)?.let { match ->
            return VoiceAction.SetMute(muted = false, target = leadingTarget ?: cleanAudioTarget(match.groupValues[1]))
        }
        toggleMutePattern.matchEntire(norm)?.let { match ->
            return VoiceAction.SetMute(muted = null, target = leadingTarget ?: cleanAudioTarget(match.groupValues[1]))
        }
        mutePattern.matchEntire(norm)?.let { match ->
            return VoiceAction.SetMute(muted = true, target = leadingTarget ?: cleanAudioTarget(match.groupValues[1]))
        }
        // "tv mute" or "the soundbar mute" mutes the named device; a head starting with "un" is
        // refused, and null is returned so parse moves on.
        suffixMutePattern.matchEntire(norm)?.let { match ->
            val head = normalizeTarget(match.groupValues[1])
            if (head != null && !head.startsWith("un")) {
                return VoiceAction.SetMute(muted = true, target = leadingTarget ?: head)
            }
        }
        return null
    }

    /**
     * Step counts come from a one- or two-digit number, clamped to 1..20, and default to 1: "turn
     * up the volume by 5 on the tv" gives +5 for "tv", "volume down 40" gives -20 and "louder"
     * gives +1 with no target.
     */
    private fun parseVolume(norm: String, leadingTarget: String?): VoiceAction.VolumeDelta? {
        volumeTurnUp.matchEntire(norm)?.let { match ->
            val steps = match.groupValues[1].toIntOrNull()?.coerceIn(1, 20) ?: 1
            val target = leadingTarget ?: cleanAudioTarget(match.groupValues[2])
            return VoiceAction.VolumeDelta(steps, target)
        }
        volumeTurnDown.matchEntire(norm)?.let { match ->
            val steps = match.groupValues[1].toIntOrNull()?.coerceIn(1, 20) ?: 1
            val target = leadingTarget ?: cleanAudioTarget(match.groupValues[2])
            return VoiceAction.VolumeDelta(-steps, target)
        }
        // "turn the soundbar volume down 3" gives -3 for "soundbar"; any direction other than up,
        // louder or higher counts as down.
        volumePrefixTarget.matchEntire(norm)?.let { match ->
            val targetRaw = match.groupValues[1]
            val direction = match.groupValues[2]
            val steps = match.groupValues[3].toIntOrNull()?.coerceIn(1, 20) ?: 1
            val sign = if (direction in setOf("up", "louder", "higher")) 1 else -1
            val target = leadingTarget ?: cleanAudioTarget(targetRaw)
            return VoiceAction.VolumeDelta(sign * steps, target)
        }
        return null
    }

    /**
     * State is false for off or down verbs, true for on, up or wake verbs and null for "toggle
     * power" or a bare "power"; off and down are tested first. "shut down the tv" gives
     * Power(false, "tv").
     */
    private fun parsePower(norm: String, leadingTarget: String?): VoiceAction.Power? {
        powerVerbFirst.matchEntire(norm)?.let { match ->
            val verb = match.groupValues[1]
            val state = when {
                verb.contains("off") || verb.contains("down") -> false
                verb.contains("on") || verb.contains("up") || verb.contains("wake") -> true
                else -> null
            }
            val target = leadingTarget ?: cleanPowerTarget(match.groupValues[2])
            return VoiceAction.Power(state, target)
        }
        // "turn the bedroom tv off" gives Power(false, "bedroom tv"); "turn it off" gives
        // Power(false, null) because cleanPowerTarget drops "it".
        powerSplitTarget.matchEntire(norm)?.let { match ->
            val target = leadingTarget ?: cleanPowerTarget(match.groupValues[1])
            return VoiceAction.Power(match.groupValues[2].equals("on", true), target)
        }
        // "tv power off" gives Power(false, "tv") and "tv power" a null state; unlike the two
        // forms above, this one returns nothing without a device.
        powerSuffix.matchEntire(norm)?.let { match ->
            val target = leadingTarget ?: cleanPowerTarget(match.groupValues[1])
            val verb = match.groupValues[2]
            val state = when {
                verb.contains("off") -> false
                verb.contains("on") -> true
                else -> null
            }
            if (target != null) return VoiceAction.Power(state, target)
        }
        return null
    }

    private fun parseMedia(norm: String): VoiceAction.Media? {
        // At most one leading "media"/"playback" and one trailing noun are removed. "media next
        // track" gives "next"; "toggle playback" and "go back track" keep their noun.
        val action = norm
            .replace(Regex("^(?:media\\s+|playback\\s+)"), "")
            .replace(Regex("(?<!^toggle|^go back)\\s+(?:track|song|video|media|playback|episode)$"), "")
            .trim()
        // Matching is exact after the strip, so extra words fail: "pause the video" becomes "pause
        // the" and returns null.
        return when (action) {
            "play", "resume", "resume playback", "start playing" -> VoiceAction.Media("play")
            "play pause", "play-pause", "play/pause", "toggle play", "toggle playback",
            "play or pause" -> VoiceAction.Media("play_pause")
            "pause", "pause playback" -> VoiceAction.Media("pause")
            "stop", "stop playback" -> VoiceAction.Media("stop")
            "next", "skip", "skip forward" -> VoiceAction.Media("next")
            "previous", "prev", "last", "go back track", "skip back" -> VoiceAction.Media("previous")
            "fast forward", "fast-forward", "ff", "seek forward" -> VoiceAction.Media("fast_forward")
            "rewind", "seek back" -> VoiceAction.Media("rewind")
            else -> null
        }
    }

    /**
     * "the scene movie night." and "the movie night routine" both give "movie night"; the leading
     * "the scene" form is removed before a lone "the", so either word order works.
     */
    private fun cleanSceneQuery(raw: String): String {
        var query = raw.trim()
        query = trailingPunctuation.replace(query, "")
        query = query.replace(Regex("^(?:the\\s+)?(?:scene|macro|routine)\\s+", RegexOption.IGNORE_CASE), "")
        query = query.replace(Regex("^the\\s+", RegexOption.IGNORE_CASE), "")
        query = query.replace(Regex("\\s+(?:scene|macro|routine)$", RegexOption.IGNORE_CASE), "")
        return query.replace(whitespace, " ").trim()
    }

    /**
     * Casing is left as given; only device queries are lowercased.
     */
    private fun cleanAppName(raw: String): String {
        var query = raw.trim()
        query = trailingPunctuation.replace(query, "")
        query = query.replace(Regex("^the\\s+", RegexOption.IGNORE_CASE), "")
        query = query.replace(Regex("\\s+(?:app|application)$", RegexOption.IGNORE_CASE), "")
        return query.replace(whitespace, " ").trim()
    }

    /**
     * "the bedroom tv remote" becomes "bedroom tv"; a result that is only a determiner, a pronoun,
     * "device" or "remote" becomes empty, so parse emits no SwitchDevice for it.
     */
    private fun cleanDeviceQuery(raw: String): String {
        var query = raw.trim()
        query = trailingPunctuation.replace(query, "")
        query = query.replace(Regex("^(?:the|my|a|an)\\s+", RegexOption.IGNORE_CASE), "")
        query = query.replace(Regex("\\s+(?:remote|device)$", RegexOption.IGNORE_CASE), "")
        query = query.replace(whitespace, " ").trim().lowercase(Locale.ROOT)
        return if (query in setOf("the", "a", "an", "my", "this", "that", "it", "device", "remote")) "" else query
    }

    /**
     * Null or punctuation-only input gives null. Each prefix is removed at most once, in the order
     * the, my, a, an, so "the my tv" becomes "tv"; then " remote" and " device" come off the end,
     * so "my tv remote" gives "tv".
     */
    private fun normalizeTarget(raw: String?): String? {
        var target = trailingPunctuation.replace(raw?.trim().orEmpty(), "")
            .replace(whitespace, " ")
            .lowercase(Locale.ROOT)
        if (target.isEmpty()) return null
        target = target.removePrefix("the ").removePrefix("my ").removePrefix("a ").removePrefix("an ")
        target = target.removeSuffix(" remote").removeSuffix(" device").trim()
        return if (target.isEmpty() || target in setOf("the", "a", "an", "my", "this", "that")) null else target
    }

    /**
     * Words that name the sound itself leave no device: "mute the audio" gives a null target.
     */
    private fun cleanAudioTarget(raw: String): String? {
        val target = normalizeTarget(raw) ?: return null
        return target.takeIf { it !in setOf("it", "audio", "sound", "volume", "vol", "media", "playback") }
    }

    /**
     * Likewise "turn off the power" gives a null target.
     */
    private fun cleanPowerTarget(raw: String): String? {
        val target = normalizeTarget(raw) ?: return null
        return target.takeIf { it !in setOf("it", "power", "device") }
    }

    /**
     * Maps "1" to "9" or their English words to an Int; anything else is null.
     */
    private fun parseSmallNumber(token: String): Int? {
        return when (token.lowercase(Locale.ROOT)) {
            "1", "one" -> 1
            "2", "two" -> 2
            "3", "three" -> 3
            "4", "four" -> 4
            "5", "five" -> 5
            "6", "six" -> 6
            "7", "seven" -> 7
            "8", "eight" -> 8
            "9", "nine" -> 9
            else -> null
        }
    }

    /**
     * The compound wake phrases come first. Otherwise "hey" alone would match and leave
     * "ralvilia" at the front of the command.
     */
    private val wakePrefix = Regex(
        "^(?:(?:hey|ok|okay|hi|hello)\\s+(?:remotehub|remote\\s+hub|airpad|remote)|hey|ok|okay|hi|hello)(?:[\\s,:;.-]+|$)",
        RegexOption.IGNORE_CASE
    )
    /**
     * Unlike wakePrefix, a period or dash does not end a polite phrase; only spaces, commas,
     * colons, semicolons or the end of the text do.
     */
    private val politePrefix = Regex(
        "^(?:can\\s+you|could\\s+you|would\\s+you|will\\s+you|please|kindly|go\\s+ahead\\s+and|" +
            "i\\s+want\\s+to|i\\s+would\\s+like\\s+to|i'd\\s+like\\s+to|let's|lets|just)(?:[\\s,:;]+|$)",
        RegexOption.IGNORE_CASE
    )
    /**
     * The group repeats, so "mute please now" loses both words; each word needs a space or comma
     * before it, so "snow" keeps its ending.
     */
    private val trailingPolite = Regex(
        "(?:[\\s,]+(?:please|thanks|thank\\s+you|for\\s+me|right\\s+now|now))+$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Because the class includes whitespace, this also trims the end of the text.
     */
    private val trailingPunctuation = Regex("[\\s.!?,;:]+$")
    private val whitespace = Regex("\\s+")

    // Optional room qualifier followed by a device noun.
    private const val DEVICE_TARGET_PATTERN = "(?:(?:living\\s+room|bedroom|family\\s+room|" +
        "master\\s+bedroom|guest\\s+room|dining\\s+room|kitchen|office|den|master|guest)\\s+)?" +
        "(?:smart\\s+tv|wifi\\s+tv|wi-fi\\s+tv|sound\\s*bar|air\\s+conditioner|television|" +
        "projector|computer|desktop|laptop|monitor|speaker|receiver|tv|ac|pc|roku|kodi|box)"

    /**
     * The device phrase may be followed by a comma, a colon or just a space: "on tv mute" and "on
     * the tv: mute" both work.
     */
    private val leadingDevicePrefix = Regex(
        "^on\\s+(?:the\\s+)?($DEVICE_TARGET_PATTERN)(?:\\s*[,:]\\s*|\\s+)(.+)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Multi-word verbs come first so "type in hello" sends "hello" and not "in hello".
     */
    private val typePrefix = Regex(
        "^(?:type\\s+in|type\\s+text|enter\\s+text|input\\s+text|send\\s+text|type|enter|write|dictate)" +
            "(?:\\s*[:,-]\\s*|\\s+)(.+)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * The word "for" is required between the device and the query.
     */
    private val searchScopedPrefix = Regex(
        "^(?:search|find|look\\s+up|lookup|browse)\\s+(?:on\\s+(?:the\\s+)?)?($DEVICE_TARGET_PATTERN)" +
            "\\s+for\\s+(.+)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * "search for" and "browse for" come before their one-word forms, so "search for cats" queries
     * "cats".
     */
    private val searchPrefix = Regex(
        "^(?:search\\s+for|search|look\\s+up|lookup|find|browse\\s+for|browse)" +
            "(?:\\s*[:,-]\\s*|\\s+)(.+)$",
        RegexOption.IGNORE_CASE
    )
    private val explicitScenePrefix = Regex(
        "^(?:run|start|execute|activate|trigger|launch|open)\\s+(?:the\\s+)?(?:scene|macro|routine)\\s+(.+)$",
        RegexOption.IGNORE_CASE
    )
    private val explicitSceneSuffix = Regex(
        "^(?:run|start|execute|activate|trigger|launch|open)\\s+(.+?)\\s+(?:scene|macro|routine)$",
        RegexOption.IGNORE_CASE
    )
    private val scenePrefix = Regex(
        "^(?:run|start(?!\\s+app\\s)|execute|activate|trigger)\\s+(.+)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * The optional "app" lets "open app netflix" give "netflix".
     */
    private val launchAppPrefix = Regex(
        "^(?:open|launch|start\\s+app)\\s+(?:the\\s+)?(?:app\\s+)?(.+)$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Only a device phrase that closes the text counts as a target.
     */
    private val trailingKnownTarget = Regex(
        "^(.+?)\\s+(?:on|to|in)\\s+(?:the\\s+)?($DEVICE_TARGET_PATTERN)\\s*$",
        RegexOption.IGNORE_CASE
    )

    // A body ending in one of these verbs uses "on"/"to"/"in" as a particle, not as a device target.
    private val phrasalOnVerb = Regex(
        "(?:^|\\s)(?:turn|power|switch|put|log|move|get|click|tap|set|hold|keep|stay|carry|pass|go|come|bring)$",
        RegexOption.IGNORE_CASE
    )

    /**
     * The verb prefix is optional, so a bare "hdmi 3" also switches input.
     */
    private val hdmiPattern = Regex(
        "^(?:(?:switch|change|set|select|go)\\s+(?:the\\s+)?(?:input|source)?\\s*(?:to\\s+)?|" +
            "(?:input|source)\\s+(?:to\\s+)?)?" +
            "hdmi\\s*[-#]?\\s*([1-9]|one|two|three|four|five|six|seven|eight|nine)" +
            "(?:\\s+on\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Unlike the HDMI form, a prefix such as "input" or "switch to" is required, so a bare "aux"
     * does not match.
     */
    private val namedInputPattern = Regex(
        "^(?:(?:switch|change|set|select|go)\\s+(?:the\\s+)?(?:input|source)?\\s*(?:to\\s+)?|" +
            "(?:input|source)\\s+(?:to\\s+)?)" +
            "(?:(hdmi\\s+e?arc|e?arc)|" +
            "(?:(av|a/v|aux|usb)(?:\\s*([1-4]))?)|" +
            "(optical|vga|component|composite|displayport|dp))" +
            "(?:\\s+input|\\s+source)?(?:\\s+on\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    private val cycleInputPattern = Regex(
        "^(?:input|source|(?:next|switch|change|cycle)\\s+(?:the\\s+)?(?:input|source)|" +
            "(?:input|source)\\s+(?:select|switch|next))" +
            "(?:\\s+on\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )

    private val channelUpPattern = Regex(
        "^(?:channel\\s+up|ch\\s+up|next\\s+channel|channel\\s+next|up\\s+(?:a\\s+)?channel|" +
            "raise\\s+(?:the\\s+)?channel|channel\\s*\\+)" +
            "(?:\\s+on\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    /**
     * "last channel" is caught here before parseMedia, where "last" alone means previous track.
     */
    private val channelDownPattern = Regex(
        "^(?:channel\\s+down|ch\\s+down|previous\\s+channel|prev\\s+channel|last\\s+channel|" +
            "channel\\s+prev(?:ious)?|down\\s+(?:a\\s+)?channel|lower\\s+(?:the\\s+)?channel|" +
            "channel\\s*-)" +
            "(?:\\s+on\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )

    private val volumePrefixTarget = Regex(
        "^(?:turn|bring|put)?\\s*(?:the\\s+)?(.+?)\\s+(?:volume|vol|sound|audio)\\s+" +
            "(up|down|louder|quieter|softer|higher|lower)" +
            "(?:\\s+(?:by\\s+)?(\\d{1,2}))?$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Besides explicit volume phrases, "louder", "turn it up" and "crank up" count, and "for the
     * <device>" works as well as "on".
     */
    private val volumeTurnUp = Regex(
        "^(?:turn\\s+up\\s+(?:the\\s+)?(?:volume|vol|sound|audio)|" +
            "turn\\s+(?:the\\s+)?(?:volume|vol|sound|audio)\\s+up|" +
            "(?:raise|increase|boost)\\s+(?:the\\s+)?(?:volume|vol|sound|audio)|" +
            "(?:volume|vol|sound|audio)\\s+up|(?:make\\s+it\\s+)?louder|turn\\s+it\\s+up|crank\\s+(?:it\\s+)?up)" +
            "(?:\\s+(?:by\\s+)?(\\d{1,2}))?" +
            "(?:\\s+(?:on|for)\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    private val volumeTurnDown = Regex(
        "^(?:turn\\s+down\\s+(?:the\\s+)?(?:volume|vol|sound|audio)|" +
            "turn\\s+(?:the\\s+)?(?:volume|vol|sound|audio)\\s+down|" +
            "(?:lower|decrease|reduce)\\s+(?:the\\s+)?(?:volume|vol|sound|audio)|" +
            "(?:volume|vol|sound|audio)\\s+down|(?:make\\s+it\\s+)?(?:quieter|softer)|turn\\s+it\\s+down)" +
            "(?:\\s+(?:by\\s+)?(\\d{1,2}))?" +
            "(?:\\s+(?:on|for)\\s+(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )

    /**
     * "sound on" and "audio on" also unmute.
     */
    private val unmutePattern = Regex(
        "^(?:unmute|un-mute|un\\s+mute|turn\\s+off\\s+mute|mute\\s+off|disable\\s+mute|sound\\s+on|audio\\s+on)" +
            "(?:\\s+(?:on\\s+)?(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    private val toggleMutePattern = Regex(
        "^(?:toggle\\s+mute|mute\\s+toggle|mute\\s+or\\s+unmute)(?:\\s+(?:on\\s+)?(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    /**
     * "silence" mutes as well.
     */
    private val mutePattern = Regex(
        "^(?:mute|turn\\s+on\\s+mute|mute\\s+on|silence)(?:\\s+(?:on\\s+)?(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    private val suffixMutePattern = Regex("^(?:the\\s+)?(.+?)\\s+mute$", RegexOption.IGNORE_CASE)

    /**
     * The lookahead stops a bare "power" here when the text ends in on or off after other words,
     * so "power the tv on" reaches powerSplitTarget and gives Power(true, "tv").
     */
    private val powerVerbFirst = Regex(
        "^(turn\\s+off|power\\s+off|switch\\s+off|shut\\s+down|shutdown|shut\\s+off|power\\s+down|" +
            "turn\\s+on|power\\s+on|switch\\s+on|power\\s+up|wake\\s+up|wake|toggle\\s+power|power(?!\\s.*\\s(?:on|off)$))" +
            "(?:\\s+(?:on\\s+)?(?:the\\s+)?(.+))?$",
        RegexOption.IGNORE_CASE
    )
    private val powerSplitTarget = Regex(
        "^(?:turn|power|switch)\\s+(?:the\\s+)?(.+?)\\s+(on|off)$",
        RegexOption.IGNORE_CASE
    )
    private val powerSuffix = Regex("^(?:the\\s+)?(.+?)\\s+(power\\s+on|power\\s+off|power)$", RegexOption.IGNORE_CASE)

    /**
     * Bare "select", "use" and "control" take anything after them as a device name, which is why
     * the input forms are tested earlier.
     */
    private val switchDevicePattern = Regex(
        "^(?:switch\\s+(?:device\\s+)?to|switch\\s+device|change\\s+(?:device|remote)\\s+to|" +
            "select\\s+(?:device|remote)|select|use|control)\\s+(?:the\\s+|my\\s+)?(.+)$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Through this set, "start playing" and "start playback" also map to Media("play") in parse.
     */
    private val mediaPlayStartWords = setOf("playing", "playback", "music", "video", "media")
}
