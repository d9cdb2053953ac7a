package com.android.altlang.dap.androiddebugger

import com.intellij.openapi.progress.ProgressIndicator

/**
 * Progress sink for a native attach: each phase is shown on the optional [indicator] and passed to
 * the phase callback.
 */
class NativeLaunchProgress(
  val indicator: ProgressIndicator?,
  private val onPhase: (String) -> Unit,
) {
  /** Reports a phase as the indicator's text and to the phase callback. */
  fun phase(text: String) {
    // With no indicator only the callback sees the phase.
    indicator?.text = text
    onPhase(text)
  }
}
