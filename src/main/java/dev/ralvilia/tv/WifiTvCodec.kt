package dev.ralvilia.tv

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The saved-TV list as the JSON text WifiTvStore keeps in DataStore. Decoding runs
 * WifiTvDevice's checks, so an invalid entry fails the whole decode.
 */
object WifiTvCodec {
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(WifiTvDevice.serializer())

    fun encodeList(devices: List<WifiTvDevice>): String = json.encodeToString(listSerializer, devices)

    /** Nothing saved yet (blank text) is an empty list. */
    fun decodeList(raw: String): List<WifiTvDevice> =
        if (raw.isBlank()) emptyList() else json.decodeFromString(listSerializer, raw)
}
