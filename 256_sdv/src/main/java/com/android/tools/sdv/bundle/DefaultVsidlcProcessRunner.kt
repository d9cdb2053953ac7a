/*
 * Runs the vsidlc executable on a catalog directory, passing the output path, the base generation
 * flags and the target API. While it runs, each non-blank output chunk is shown as the indicator's
 * secondary text. The call returns the exit code and the captured stdout and stderr; a non-zero
 * exit code is left for the caller to judge.
 */
package com.android.tools.sdv.bundle

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import java.nio.file.Path

class DefaultVsidlcProcessRunner : VsidlcProcessRunner {
  override fun runVsidlc(
    vsidlcPath: Path,
    catalogDir: Path,
    outputDir: Path,
    targetApi: String,
    androidBuildTop: String?,
    indicator: ProgressIndicator?
  ): VsidlcExecutionResult {
    val command = GeneralCommandLine()
      .withExePath(vsidlcPath.toAbsolutePath().toString())
      .withParameters("--catalog-path", catalogDir.toAbsolutePath().toString(), "--output-path", outputDir.toAbsolutePath().toString(), )
      .apply { addParameters(BASE_GEN_ARGS) }
      .withParameters("--target-api", targetApi, "--rust-formatter", "pretty-please", "-p")
    
    // A null or blank build top adds no ANDROID_BUILD_TOP variable.
    if (!androidBuildTop.isNullOrBlank()) {
      command.withEnvironment("ANDROID_BUILD_TOP", androidBuildTop)
    }

    val handler = CapturingProcessHandler(command)
    indicator?.let { progress ->
      handler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          val text = event.text?.trim().orEmpty()
          if (text.isNotEmpty()) {
            progress.text2 = text
          }
        }
      })
    }

    val output: ProcessOutput = if (indicator != null) {
      // With an indicator, the process is stopped when the indicator is cancelled.
      handler.runProcessWithProgressIndicator(indicator)
    } else {
      handler.runProcess()
    }

    // Either cancellation signal is turned into ProcessCanceledException, so a cancelled run never
    // returns a result.
    if (output.isCancelled || indicator?.isCanceled == true) {
      throw ProcessCanceledException()
    }

    return VsidlcExecutionResult(
      exitCode = output.exitCode,
      stdout = output.stdout,
      stderr = output.stderr
    )
  }

  companion object {
    val BASE_GEN_ARGS = listOf("--services", "--apex")
  }
}
