/*
 * Models events from a build or test run as a sealed hierarchy so consumers can match
 * exhaustively: text output, file-positioned diagnostics with a severity, per-test results with
 * their captured output, an overall success flag, or a caught exception.
 */
package com.android.studio.ml.buildsystem

import com.intellij.build.FilePosition
import com.intellij.build.events.MessageEvent

sealed interface BuildEvent {
  enum class TestStatus {
    PASSED,
    FAILED,
    SKIPPED,
  }

  data class Output(val text: String, val isStdOut: Boolean) : BuildEvent

  data class Error(
    val path: String,
    val message: String,
    val severity: MessageEvent.Kind,
    val filePosition: FilePosition,
  ) : BuildEvent

  data class TestResult(
    val status: TestStatus,
    val testName: String,
    val output: List<Output>,
    val error: String,
  ) : BuildEvent

  data class Finished(val isSuccessful: Boolean) : BuildEvent

  data class Failed(val e: Exception) : BuildEvent
}
