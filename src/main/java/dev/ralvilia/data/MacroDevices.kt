/*
 * Holds optional device ids for macros; normalized() cleans every id and hasAnyDevice() reports
 * whether any id holds non-blank text.
 */
package dev.ralvilia.data

data class MacroDevices(
    val tvId: String? = null,
    val soundbarId: String? = null,
    val acId: String? = null,
    val wifiTvId: String? = null,
    val computerId: String? = null,
) {
    /**
     * Example: "  tv-1 " becomes "tv-1" and "   " becomes null.
     */
    fun normalized(): MacroDevices {
        return MacroDevices(
            tvId = tvId.cleanId(),
            soundbarId = soundbarId.cleanId(),
            acId = acId.cleanId(),
            wifiTvId = wifiTvId.cleanId(),
            computerId = computerId.cleanId(),
        )
    }

    /**
     * Blank ids count as absent, so the answer is the same before or after normalized().
     */
    fun hasAnyDevice(): Boolean {
        return listOfNotNull(tvId, soundbarId, acId, wifiTvId, computerId).any(String::isNotBlank)
    }

    // Trims the id, maps empty to null and caps the length at 100 characters.
    private fun String?.cleanId(): String? {
        return this?.trim()?.takeIf(String::isNotEmpty)?.take(100)
    }
}
