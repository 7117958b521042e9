/*
 * Tears down a camera preview when its Compose effect is disposed: it marks the shared flag
 * disposed, detaches the analyzer, unbinds the bound use cases, shuts down the worker executor and
 * reports no camera.
 */
package dev.ralvilia

import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

private class CameraPreviewDisposal(
    private val disposed: Ref.BooleanRef,
    private val analysis: Ref.ObjectRef<ImageAnalysis?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Ref.ObjectRef<UseCase?>,
    private val worker: ExecutorService,
    private val onCamera: (Camera?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        analysis.element?.clearAnalyzer()
        // listOfNotNull drops unset use cases, so unbind receives only those present; a null
        // provider skips unbinding entirely.
        provider.element?.unbind(*listOfNotNull(preview.element, analysis.element).toTypedArray())
        worker.shutdown()
        onCamera(null)
    }
}
