/*
 * Runs a command line under a colored process handler that can be ended early with a chosen exit
 * code. The optional monitor listener trims each output chunk and ends the process as soon as a
 * build-failure phrase appears.
 */
package com.android.tools.asfp.sync

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ColoredProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.util.Key

class SyncTaskProcessHandler(commandLine: GeneralCommandLine): ColoredProcessHandler(commandLine) {
  /**
   * Kills the process, then reports termination with the given code instead of the process's own
   * exit status.
   */
  fun exitWithCode(code: Int) {
    destroyProcessImpl()
    notifyProcessTerminated(code)
  }

  /**
   * Returns this handler through apply, so the monitor can be chained onto construction.
   */
  fun withBuildFailureMonitor(abortSyncOnFailure: Boolean) = apply {
    addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val text = event.text.trim()

        if ("failed to build some targets" in text) {
          // Ends with 1 when abortSyncOnFailure is true, otherwise -1.
          exitWithCode(if (abortSyncOnFailure) 1 else -1)
        }
      }
    })
  }
}
