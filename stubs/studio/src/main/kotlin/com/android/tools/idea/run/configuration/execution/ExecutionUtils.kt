// Stand-in for Android Studio's com.android.tools.idea.run.configuration.execution.ExecutionUtils: console line printing.
package com.android.tools.idea.run.configuration.execution

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType

object ExecutionUtils {
  @JvmStatic
  fun println(console: ConsoleView, text: String) = console.print(text + "\n", ConsoleViewContentType.NORMAL_OUTPUT)

  /** Runs [command] on [device], echoing it to [console]; the output goes to [receiver]. */
  @JvmStatic
  fun executeShellCommand(device: com.android.ddmlib.IDevice, command: String, console: ConsoleView,
                          receiver: com.android.ddmlib.IShellOutputReceiver, timeout: Long, unit: java.util.concurrent.TimeUnit,
                          indicator: com.intellij.openapi.progress.ProgressIndicator) {
    println(console, "$ adb shell $command")
    device.executeShellCommand(command, receiver, timeout, unit)
  }

  /** The running devices of [deviceFutures]; fails when one is not running. */
  @JvmStatic
  fun getDevices(deviceFutures: com.android.tools.idea.run.DeviceFutures, indicator: com.intellij.openapi.progress.ProgressIndicator,
                 stats: com.android.tools.idea.execution.common.stats.RunStats): List<com.android.ddmlib.IDevice> =
    deviceFutures.devices.map { it.getLaunchedDevice().get() ?: throw com.intellij.execution.ExecutionException("The device is not running") }

  @JvmStatic
  fun printlnError(console: ConsoleView, text: String) = console.print(text + "\n", ConsoleViewContentType.ERROR_OUTPUT)
}
