/*
 * Holds one carrier and timing pattern, checked on construction so that durationUs, summed as Int,
 * stays below two million and cannot overflow.
 */
package dev.ralvilia.ir

data class IrFrame(val carrierHz: Int, val timings: List<Int>) {
    init {
        require(carrierHz in 1_000..1_000_000) { "Invalid carrier" }
        require(timings.isNotEmpty() && timings.all { it > 0 }) { "Empty or invalid pattern" }
        require(timings.sumOf { it.toLong() } < 2_000_000) { "Pattern must be shorter than two seconds" }
    }

    val durationUs: Int
        get() = timings.sum()
}
