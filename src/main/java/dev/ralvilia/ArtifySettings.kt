/*
 * Bundles power, temperature, mode and fan into one immutable value with value equality.
 */
package dev.ralvilia

internal data class ArtifySettings(val power: Boolean, val temperature: Int, val mode: Int, val fan: Int)
