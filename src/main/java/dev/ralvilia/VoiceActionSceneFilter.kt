/*
 * Rejects every Scene because the check always returns false.
 */
package dev.ralvilia

import dev.ralvilia.data.Scene

internal class VoiceActionSceneFilter {
    suspend operator fun invoke(scene: Scene): Boolean = false
}
