/*
 * Holds a finished VSIDLC run: success means exit code zero, and combinedOutput joins the
 * non-blank streams, stdout first.
 */
package com.android.tools.sdv.bundle

data class VsidlcExecutionResult(
  val exitCode: Int,
  val stdout: String,
  val stderr: String,
) {
  val isSuccess: Boolean get() = exitCode == 0

  val combinedOutput: String
    get() = buildString {
      if (stdout.isNotBlank()) append(stdout)
      if (stderr.isNotBlank()) {
        if (isNotEmpty()) append('\n')
        append(stderr)
      }
    }
}
