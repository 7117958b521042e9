/*
 * Converts backups and scenes to and from JSON and rejects any that fail validation, both before
 * encoding and after decoding. validate checks the version, list sizes, sensitivity range and id
 * uniqueness, then checks each remote through ProfileCodec.encode, each scene through
 * validateScene, and each computer's fields. Failed checks throw IllegalArgumentException from
 * require. decode wraps any such exception in a failed Result, while export, encodeScene and
 * decodeScene let it propagate.
 */
package dev.ralvilia.data

import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.net.isLocalIpv4
import kotlinx.serialization.json.Json

/**
 * Versioned, strict backup contract with device-independent safety validation.
 */
object BackupCodec {
    private val json = Json { encodeDefaults = true }
    /**
     * The limit counts String characters, not bytes: 32 * 1024 * 1024 = 33,554,432.
     */
    const val LIMIT = 32 * 1024 * 1024
    private val idPattern = Regex("[A-Za-z0-9_.-]{1,100}")
    /**
     * Matches six colon-separated hex pairs in either case, such as AA:bb:01:23:45:67; dash
     * separators fail.
     */
    private val mac = Regex("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")

    fun export(bundle: Backup): String {
        val safe = validate(bundle)
        return json.encodeToString(Backup.serializer(), safe).also {
            // Checked after encoding, so a bundle that passes validate still throws if its JSON
            // exceeds LIMIT.
            require(it.length <= LIMIT)
        }
    }

    fun decode(input: String): Result<Backup> = runCatching {
        require(input.length in 1..LIMIT) { "Backup is empty or too large" }
        validate(json.decodeFromString<Backup>(input))
    }

    fun encodeScene(scene: Scene): String =
        json.encodeToString(Scene.serializer(), validateScene(scene))

    fun decodeScene(input: String): Scene =
        validateScene(json.decodeFromString<Scene>(input))

    private fun validate(bundle: Backup): Backup {
        require(bundle.version == 1) { "Unsupported backup version" }
        require(bundle.remotes.size <= 250 &&
            bundle.scenes.size <= 100 &&
            bundle.computers.size <= 100)
        require(bundle.settings.sensitivity in 0.2f..4f)
        // distinctBy keeps the first of each id, so ids a, b, a give 2, not 3, and fail.
        require(bundle.remotes.distinctBy { it.id }.size == bundle.remotes.size)
        require(bundle.scenes.distinctBy { it.id }.size == bundle.scenes.size)
        require(bundle.computers.distinctBy { it.id }.size == bundle.computers.size)
        // The encoded result is discarded, so this call serves only to check each remote through
        // whatever it throws.
        bundle.remotes.forEach { ProfileCodec.encode(it) }
        bundle.scenes.forEach(::validateScene)
        bundle.computers.forEach {
            require(idPattern.matches(it.id) && it.name.isNotBlank() &&
                it.name.length <= 100)
            require(isLocalIpv4(it.address) && it.port in 1..65_535)
            require(it.macs.size <= 30 && it.macs.all(mac::matches))
        }
        return bundle
    }

    private fun validateScene(scene: Scene): Scene {
        require(idPattern.matches(scene.id) && scene.name.isNotBlank() &&
            scene.name.length <= 100)
        require(scene.steps.size in 1..40)
        require(scene.steps.all {
            it.delayMs in 0..30_000 && it.command.length <= 80 &&
                it.targetId.length <= 100
        })
        return scene
    }
}
