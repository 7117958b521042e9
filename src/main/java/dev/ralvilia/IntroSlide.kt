/*
 * Groups three integers for one intro slide: title, description and icon.
 */
package dev.ralvilia

internal data class IntroSlide(val title: Int, val description: Int, val icon: Int)
