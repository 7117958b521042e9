package dev.ralvilia

import android.content.res.AssetManager
import dev.ralvilia.ir.IrButton
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Outcome of asking the catalog for one brand's remotes. */
sealed interface CatalogRequest {
    data class Success(val candidates: List<RemoteProfile>) : CatalogRequest
    data object Failure : CatalogRequest
}

/**
 * The bundled brand and model catalog the add-remote wizard browses beside the seed profiles.
 *
 * It is one plain text asset, [PATH], holding a remote a line in the summary-line format that
 * [parseSummaryLine] reads:
 *
 * `deviceType|brand|id|name|protocol|address|KEY=command KEY=command …`
 *
 * Blank lines and lines starting with `#` are skipped, and so is a line that does not make a
 * valid profile. The file is read again on each call, so nothing stays in memory between steps.
 */
class TvCatalog(assets: AssetManager) {
    private val open: (String) -> InputStream = AssetOpener(assets)
    private val parse: (String) -> RemoteProfile = SummaryLineParser(this)

    /** Device type → its catalog brands, sorted; an unreadable catalog gives none. */
    suspend fun brandsByDevice(): Map<String, List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            profiles().groupBy { it.deviceType }
                .mapValues { (_, list) -> list.map { it.brand }.distinct().sorted() }
        }.getOrDefault(emptyMap())
    }

    /** The catalog remotes of [brand] for [device], or Failure when the catalog can't be read. */
    suspend fun candidates(device: String, brand: String): CatalogRequest = withContext(Dispatchers.IO) {
        runCatching { profiles().filter { it.deviceType == device && it.brand == brand } }
            .fold({ CatalogRequest.Success(it) }, { CatalogRequest.Failure })
    }

    /** The catalog's own copy of a remote, or null when it has none. Blocking: call off the main thread. */
    fun findProfile(deviceType: String, brand: String, id: String): RemoteProfile? =
        runCatching {
            profiles().firstOrNull { it.deviceType == deviceType && it.brand == brand && it.id == id }
        }.getOrNull()

    /** One catalog line as a validated profile; throws on a malformed line. */
    fun parseSummaryLine(line: String): RemoteProfile {
        val fields = line.split('|').map { it.trim() }
        require(fields.size == 7) { "Expected 7 fields" }
        val (deviceType, brand, id, name, protocol) = fields
        val buttons = fields[6].split(' ').filter { it.isNotEmpty() }.associate { entry ->
            val (key, command) = entry.split('=', limit = 2).also { require(it.size == 2) }
            key to IrButton(command = command.toInt())
        }
        val profile = RemoteProfile(
            version = 1,
            id = id,
            name = name,
            deviceType = deviceType,
            brand = brand,
            protocol = protocol,
            address = fields[5].toInt(),
            buttons = buttons,
        )
        // encode validates the profile the same way an import is validated.
        ProfileCodec.encode(profile)
        return profile
    }

    private fun profiles(): List<RemoteProfile> = open(PATH).bufferedReader().useLines { lines ->
        lines.map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { runCatching { parse(it) }.getOrNull() }
            .toList()
    }

    companion object {
        const val PATH = "catalog/remotes.txt"
    }
}
