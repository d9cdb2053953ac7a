package com.android.tools.asfp.soong.render

/**
 * Result of running a process: its exit code, captured output, and whether it timed out.
 */
data class ProcessResult(
  val exitCode: Int,
  val output: String,
  val timedOut: Boolean = false
) {
  /**
   * A zero exit code still counts as failure when the process timed out.
   */
  val isSuccess: Boolean get() = exitCode == 0 && !timedOut

  /** [output], or its last [maxChars] characters behind an elision note when it is longer. */
  fun outputTail(maxChars: Int = ERROR_TAIL_CHARS): String {
    // With 4500 chars and the default, the note reports 500 elided and the last 4000 are kept.
    return if (output.length <= maxChars) output
    else "...[${output.length - maxChars} chars elided]...\n" + output.takeLast(maxChars)
  }

  companion object {
    const val ERROR_TAIL_CHARS = 4000
  }
}
