package dev.ralvilia

/**
 * The buttons the AC editor lays out for the selected catalog: its presets, its modes,
 * its power buttons, its temperature step buttons and any remaining buttons.
 */
data class CatalogAcButtons(
    val presets: List<ParsedAcPreset>,
    val modes: List<String>,
    val powerButtons: List<String>,
    val stepButtons: List<String>,
    val extraButtons: List<String>,
)
