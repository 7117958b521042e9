/*
 * Pairs the first and held frames; repeatPeriodUs defaults to periodUs.
 */
package dev.ralvilia.ir

data class IrPress(
    val first: IrFrame,
    val repeat: IrFrame,
    val periodUs: Int,
    val minimumFrames: Int = 1,
    val repeatPeriodUs: Int = periodUs,
)
