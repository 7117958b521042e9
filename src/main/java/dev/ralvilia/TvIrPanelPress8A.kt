package dev.ralvilia

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Captures the shared dependencies once, so each call supplies only the key and the repeat flag.
 */
internal class TvIrPanelPress8A(
  private val scope: CoroutineScope,
  private val profile: RemoteProfile,
  private val haptics: HapticFeedback,
  private val record: (String, String, Boolean) -> Unit,
  private val toggle: MutableState<Boolean>,
  private val problem: MutableState<Int?>,
  private val sending: Mutex,
  private val transmitter: IrTransmitter
) : (Key, Boolean) -> Job {
  /**
   * Passes everything through to press unchanged and returns its Job.
   */
  override fun invoke(key: Key, repeat: Boolean): Job =
    press(scope, profile, haptics, record, toggle, problem, sending, transmitter, key, repeat)
}
