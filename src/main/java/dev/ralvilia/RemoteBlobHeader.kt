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
        val o = JSONObject()
        // parse() rejects any object whose marker is not exactly 1.
        o.put("__ralvilia_blob", 1)
        // Null optional fields are left out rather than written as JSON null; parse() treats
        // absent, null and empty alike.
        if (file != null) o.put("file", file)
        if (gzip != null) o.put("gzip", gzip)
        if (gzB64 != null) o.put("gzB64", gzB64)
        o.put("id", id)
        o.put("name", name)
        o.put("deviceType", deviceType)
        o.put("brand", brand)
        if (acProtocol != null) o.put("acProtocol", acProtocol)
        return o.toString()
    }

    companion object {
        /** Parses [raw]; non-marker, non-JSON or malformed input → null (never throws). */
        fun parse(raw: String): RemoteBlobHeader? = runCatching {
            val o = JSONObject(raw)
            // This return exits parse() itself with null, because the runCatching lambda is
            // inlined.
            if (o.optInt("__ralvilia_blob", 0) != 1) return null
            val id = o.optString("id")
            // A missing or empty id rejects the whole header.
            if (id.isEmpty()) return null
            // A missing deviceType defaults to "TV"; a missing name or brand becomes empty.
            RemoteBlobHeader(
                file = o.optString("file").takeIf { !o.isNull("file") && it.isNotEmpty() },
                gzip = o.optString("gzip").takeIf { !o.isNull("gzip") && it.isNotEmpty() },
                gzB64 = o.optString("gzB64").takeIf { !o.isNull("gzB64") && it.isNotEmpty() },
                id = id,
                name = o.optString("name", ""),
                deviceType = o.optString("deviceType", "TV"),
                brand = o.optString("brand", ""),
                acProtocol = o.optString("acProtocol").takeIf { !o.isNull("acProtocol") && it.isNotEmpty() },
            )
        }.getOrNull()
    }
}
