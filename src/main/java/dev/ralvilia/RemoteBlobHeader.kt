package dev.ralvilia

import org.json.JSONObject

/** Small JSON marker header describing a device-local blob. */
internal data class RemoteBlobHeader(
    val file: String? = null, // blob file name; RemoteDao.save writes it gzipped
    val gzip: String? = null, // gzip blob name
    val gzB64: String? = null, // gzipped profile in Base64, kept in the row when there is no blob directory
    val id: String,           // remote identity
    val name: String,
    val deviceType: String,
    val brand: String,
    val acProtocol: String? = null, // AC protocol; null otherwise
) {
    /** JSON form of this header, marked with `__ralvilia_blob`. */
    fun toJsonString(): String {
        val json = JSONObject()
        // parse() rejects any object whose marker is not exactly 1.
        json.put("__ralvilia_blob", 1)
        // Null optional fields are left out rather than written as JSON null; parse() treats
        // absent, null and empty alike.
        if (file != null) json.put("file", file)
        if (gzip != null) json.put("gzip", gzip)
        if (gzB64 != null) json.put("gzB64", gzB64)
        json.put("id", id)
        json.put("name", name)
        json.put("deviceType", deviceType)
        json.put("brand", brand)
        if (acProtocol != null) json.put("acProtocol", acProtocol)
        return json.toString()
    }

    companion object {
        /** Parses [raw]; non-marker, non-JSON or malformed input → null (never throws). */
        fun parse(raw: String): RemoteBlobHeader? = runCatching {
            val json = JSONObject(raw)
            // This return exits parse() itself with null, because the runCatching lambda is
            // inlined.
            if (json.optInt("__ralvilia_blob", 0) != 1) return null
            val id = json.optString("id")
            // A missing or empty id rejects the whole header.
            if (id.isEmpty()) return null
            // A missing deviceType defaults to "TV"; a missing name or brand becomes empty.
            RemoteBlobHeader(
                file = json.optString("file").takeIf { !json.isNull("file") && it.isNotEmpty() },
                gzip = json.optString("gzip").takeIf { !json.isNull("gzip") && it.isNotEmpty() },
                gzB64 = json.optString("gzB64").takeIf { !json.isNull("gzB64") && it.isNotEmpty() },
                id = id,
                name = json.optString("name", ""),
                deviceType = json.optString("deviceType", "TV"),
                brand = json.optString("brand", ""),
                acProtocol = json.optString("acProtocol").takeIf { !json.isNull("acProtocol") && it.isNotEmpty() },
            )
        }.getOrNull()
    }
}
