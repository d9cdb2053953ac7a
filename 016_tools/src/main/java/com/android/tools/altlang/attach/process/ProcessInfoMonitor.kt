/*
 * Defines the per-device change events a process monitor reports, and a factory that builds such a
 * monitor for a project. The factory takes the serials ddmlib knows now and builds shell and
 * property helpers from the project's adb session. It passes these, with a device-change flow and
 * per-serial JDWP and app-process flows, to ApplicationPidMergingProcessInfoMonitor, which hands
 * ProcessChange values to the receiver. The monitor is closed when the given Disposable is
 * disposed.
 */
package com.android.tools.altlang.attach.process

import com.android.adblib.AppProcessEntry
import com.android.adblib.DeviceSelector
import com.android.adblib.ListWithErrors
import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.altlang.attach.device.PropertyFetcher
import com.android.tools.altlang.attach.device.ShellExecutor
import com.android.tools.altlang.attach.process.impl.ApplicationPidMergingProcessInfoMonitor
import com.android.tools.altlang.attach.process.impl.DeviceProperties
import com.android.tools.altlang.attach.process.impl.trackDeviceChanges
import com.android.tools.idea.adblib.AdbLibService
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface ProcessInfoMonitor {
  /**
   * Every event names the device serial it concerns, so one receiver can handle several devices.
   */
  sealed interface ProcessChange {
    val device: String

    data class AddedDevice(override val device: String) : ProcessChange

    data class ChangedDevice(override val device: String, val properties: DeviceProperties) : ProcessChange

    data class ProcessesChanged(override val device: String, val processes: List<ProcessInfo>) : ProcessChange

    data class DeletedDevice(override val device: String) : ProcessChange
  }

  companion object {
    /**
     * Looked up on each access rather than stored.
     */
    val log: Logger
      get() = Logger.getInstance(ProcessInfoMonitor::class.java)

    /**
     * Fields defaults to every Field constant, and pollFrequency (1000 by default) goes to both
     * device-change tracking and the monitor.
     */
    fun create(
      disposable: Disposable,
      debugBridge: AndroidDebugBridge,
      parentScope: CoroutineScope,
      project: Project,
      log: Logger,
      fields: List<ProcessInfo.Field> = ProcessInfo.Field.entries.toList(),
      pollFrequency: Long = 1000,
      receiver: (ProcessChange) -> Unit): ProcessInfoMonitor {
      val adbSession = AdbLibService.getSession(project)
      // Taken once at creation time; this factory does not refresh it.
      val initialDevices = debugBridge.devices.map { it.serialNumber }
      val shellExecutor = ShellExecutor.create(adbSession)
      val propertyFetcher = PropertyFetcher.create(adbSession)

      val deviceChangeFlow = trackDeviceChanges(pollFrequency)

      // Bound to this session and passed as function references, so the monitor can open a flow
      // for any serial it meets.
      fun trackJdwp(
        device: String
      ): Flow<ListWithErrors<Int>> = adbSession.deviceServices.trackJdwp(DeviceSelector.fromSerialNumber(device))

      fun trackDeviceProcess(
        device: String
      ): Flow<List<AppProcessEntry>> = adbSession.deviceServices.trackApp(
        DeviceSelector.fromSerialNumber(device))

      // The log parameter, not the companion log, is what the monitor receives.
      val monitor = ApplicationPidMergingProcessInfoMonitor(initialDevices,
                                               log,
                                               parentScope,
                                               shellExecutor,
                                               propertyFetcher,
                                               fields,
                                               pollFrequency,
                                               deviceChangeFlow,
                                               jdwpTracker = ::trackJdwp,
                                               processTracker = ::trackDeviceProcess,
                                               receiver)

      // Disposing the disposable calls close on the monitor.
      Disposer.register(disposable) {
        monitor.close()
      }
      return monitor
    }
  }
}
