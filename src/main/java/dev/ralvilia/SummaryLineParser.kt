/*
 * Turns a TvCatalog into a function that parses one summary line into a RemoteProfile.
 */
package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile

internal class SummaryLineParser(private val catalog: TvCatalog) : (String) -> RemoteProfile {
    override fun invoke(line: String): RemoteProfile = catalog.parseSummaryLine(line)
}
