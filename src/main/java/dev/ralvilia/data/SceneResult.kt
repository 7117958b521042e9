/*
 * Pairs a completed count with a list of integers for failed steps.
 */
package dev.ralvilia.data

data class SceneResult(val completed: Int, val failedSteps: List<Int>)
