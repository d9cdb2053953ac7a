/*
 * Attaches an Android debugger to a running process described by a ProcessAttachInfo. It resolves
 * the ADB bridge, the device by serial number and the debugger extension by id, then wraps the pid
 * and process name in a ProcessInfo to get a process client. That client, with the selected run
 * configuration, goes to AndroidConnectDebugger on a pooled thread.
 */
package com.android.tools.altlang.attach.debug

import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.ProcessAttachInfo
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.impl.getProcessClientFromProcessInfo
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.RunConfigurationWithDebugger
import com.android.tools.idea.execution.common.debug.utils.AndroidConnectDebugger
import com.intellij.execution.RunManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil

class AttachDebuggerProvider(val project: Project) : com.android.tools.altlang.attach.AttachDebuggerProvider {
  override fun attachToProcess(info: ProcessAttachInfo) {
    val deviceConnectionService = AdbService.getInstance()
    // get() blocks until the bridge future completes, and a null bridge ends the attach without
    // any message.
    val adb = deviceConnectionService.getDebugBridge(project).get() ?: return

    // singleOrNull yields null when no device has the serial or more than one does, so either case
    // returns without attaching.
    val device: IDevice =
      adb.devices.singleOrNull { it.serialNumber == info.serialNumber }
      ?: return
    // single throws if no registered debugger has this id, or if more than one does.
    val debugger = AndroidDebugger.EP_NAME.extensions.single { it.id == info.debuggerId }

    val procInfo =
      ProcessInfo(
        mapOf(
          ProcessInfo.Field.PID to info.pid.toString(),
          ProcessInfo.Field.NAME to info.processName,
        )
      )
    val procClient = getProcessClientFromProcessInfo(device, procInfo)

    // A selected configuration that does not implement RunConfigurationWithDebugger becomes null
    // and is logged and passed on as null.
    val selectedConfiguration =
      RunManager.getInstance(project).selectedConfiguration?.configuration
        as? RunConfigurationWithDebugger
    Logger.getInstance(AttachDebuggerProvider::class.java).info(
      "Attaching with configuration: ${selectedConfiguration?.name}"
    )

    // Connect the debugger on the application executor rather than the calling thread
    AppExecutorUtil.getAppExecutorService().execute {
        AndroidConnectDebugger.closeOldSessionAndRun(
            project,
            debugger,
            procClient,
            selectedConfiguration,
        )
    }
  }
}
