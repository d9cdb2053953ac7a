// Stand-in for the IDE's com.android.tools.idea.run.configuration.execution helpers: the devices of a start, its run
// content and console lines.
package com.android.tools.idea.run.configuration.execution

import com.android.ddmlib.IDevice
import com.android.tools.idea.run.DeviceFutures
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.progress.ProgressIndicator

/** The running devices of [deviceFutures], waited for. */
fun getDevices(environment: ExecutionEnvironment, deviceFutures: DeviceFutures, indicator: ProgressIndicator): List<IDevice> {
  indicator.text = "Waiting for all target devices to come online"
  return deviceFutures.devices.map { it.getLaunchedDevice().get() ?: throw ExecutionException("Device is not running") }
}

/** The run's content: [console] attached to [processHandler], the process started. */
fun createRunContentDescriptor(processHandler: ProcessHandler, console: ConsoleView, environment: ExecutionEnvironment): RunContentDescriptor {
  console.attachToProcess(processHandler)
  processHandler.startNotify()
  return RunContentDescriptor(console, processHandler, console.component, environment.runProfile.name)
}

fun ConsoleView.println(text: String) = print(text + "\n", ConsoleViewContentType.NORMAL_OUTPUT)
