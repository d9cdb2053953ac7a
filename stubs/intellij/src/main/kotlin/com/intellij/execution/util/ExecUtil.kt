// Stand-in for the IntelliJ Platform's com.intellij.execution.util.ExecUtil: runs a command line to its end.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput

object ExecUtil {
  /** Runs [commandLine], waiting at most [timeoutInMilliseconds]; throws ExecutionException when it cannot start. */
  @JvmStatic
  fun execAndGetOutput(commandLine: GeneralCommandLine, timeoutInMilliseconds: Int): ProcessOutput =
    CapturingProcessHandler(commandLine).runProcess(timeoutInMilliseconds)
}
