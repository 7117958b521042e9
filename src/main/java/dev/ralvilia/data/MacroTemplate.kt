/*
 * Pairs a kind and display text with a builder that turns device ids into a Scene.
 */
package dev.ralvilia.data

data class MacroTemplate(
    val kind: MacroTemplateKind,
    val name: String,
    val summary: String,
    private val builder: (MacroDevices) -> Scene,
) {
    /**
     * With no devices passed, the builder gets every id as null.
     */
    fun build(devices: MacroDevices = MacroDevices()): Scene {
        return builder(devices)
    }
}
