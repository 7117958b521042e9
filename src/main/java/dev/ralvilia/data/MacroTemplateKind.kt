/*
 * Lists the four macro templates, each with a fixed scene id and a default display name.
 */
package dev.ralvilia.data

enum class MacroTemplateKind(
    val sceneId: String,
    val defaultName: String,
) {
    MOVIE_NIGHT("macro-movie-night", "Movie Night"),
    GOODNIGHT("macro-goodnight", "All Off / Goodnight"),
    WORK_MODE("macro-work-mode", "Work Mode"),
    GAMING_HDMI("macro-gaming-hdmi", "Gaming HDMI"),
}
