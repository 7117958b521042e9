/*
 * Holds a fixed list of appliance type names as plain strings.
 */
package dev.ralvilia.ir

object ApplianceTypes {
    val all = listOf("TV", "AC", "FAN", "PROJECTOR", "SET_TOP_BOX", "AUDIO", "DVD", "LIGHT")
}
