package com.android.tools.asfp.run.app

import com.android.ddmlib.CollectingOutputReceiver
import com.android.ddmlib.IDevice
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.TimeUnit

/**
 * Runs shell commands on a device, either through [ExecutionUtils] with a
 * [ConsoleView] ([withConsole]) or directly on the [IDevice] ([of]).
 */
fun interface DeviceShell {
  /**
   * Runs [command] synchronously, on the caller's thread, and returns the
   * output collected from it.
   */
  fun run(command: String): String

  companion object {
    /**
     * Shared by both factories, so console and direct runs get the same limit.
     */
    private const val TIMEOUT_SECONDS = 15L

    /**
     * Runs commands through [ExecutionUtils.executeShellCommand], which is
     * given [console] and [indicator].
     */
    fun withConsole(device: IDevice, console: ConsoleView, indicator: ProgressIndicator): DeviceShell =
      DeviceShell { command ->
        val output = CollectingOutputReceiver()
        // Exceptions from the shell call are not caught, so they reach the caller of run.
        ExecutionUtils.executeShellCommand(
          device, command, console, output, TIMEOUT_SECONDS, TimeUnit.SECONDS, indicator)
        output.output
      }

    /**
     * Nothing is echoed to a console and no progress indicator is involved.
     */
    fun of(device: IDevice): DeviceShell =
      DeviceShell { command ->
        val output = CollectingOutputReceiver()
        device.executeShellCommand(command, output, TIMEOUT_SECONDS, TimeUnit.SECONDS)
        output.output
      }
  }
}
