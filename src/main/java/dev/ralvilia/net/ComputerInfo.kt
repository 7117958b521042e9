/*
 * Details a helper reports in its welcome reply, length-capped by Connection.
 */
package dev.ralvilia.net

data class ComputerInfo(
    val name: String,
    val os: String,
    val capabilities: Set<String>,
    val macs: List<String>,
)
