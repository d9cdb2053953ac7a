package com.android.tools.altlang.attach.process

import com.android.adblib.AdbSession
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

/**
 * A service that watch all devices for debuggable JDWP processes and reports the processes via a
 * callback.
 */
interface ProcessInfoMonitor {

  /**
   * device is the serial number, the same value passed to DeviceSelector.fromSerialNumber.
   */
  sealed interface ProcessChange {
    val device: String

    /** A new device has been added */
    data class AddedDevice(override val device: String) : ProcessChange

    /** A device's properties may have changed */
    data class ChangedDevice(override val device: String, val properties: DeviceProperties) :
      ProcessChange

    /** The list of debuggable processes on a device has changed */
    data class ProcessesChanged(override val device: String, val processes: List<ProcessInfo>) :
      ProcessChange

    /** A device has been removed */
    data class DeletedDevice(override val device: String) : ProcessChange
  }

  companion object {
    /**
     * Looked up on each access rather than stored in the companion.
     */
    val log: Logger
      get() = Logger.getInstance(ProcessInfoMonitor::class.java)

    /**
     * Creates a [ProcessInfoMonitor].
     *
     * @param disposable The disposable that closes the monitor. The monitor is closed if the
     *   disposable is disposed.
     * @param debugBridge The Android Debug Bridge.
     * @param parentScope The scope for tasks that query the properties of devices and processes.
     * @param project The project whose adb session is used.
     * @param log The logger used by the monitor.
     * @param fields Used to select the properties to fetch for devices and processes.
     * @param pollFrequency The frequency at which devices and processes are polled.
     * @param receiver Receives process changed events.
     * @return A [ProcessInfoMonitor].
     */
    fun create(
      disposable: Disposable,
      debugBridge: AndroidDebugBridge,
      parentScope: CoroutineScope,
      project: Project,
      log: Logger,
      fields: List<ProcessInfo.Field> = ProcessInfo.Field.entries.toList(),
      pollFrequency: Long = 1_000,
      receiver: (ProcessChange) -> Unit,
    ): ProcessInfoMonitor {
      val session = AdbLibService.getSession(project)
      // This is a snapshot of the devices connected at creation time, used to seed the monitor;
      // devices that come or go later are reported through deviceFlow.
      val devices = debugBridge.devices.toList().map { it.serialNumber }

      val monitor =
        ApplicationPidMergingProcessInfoMonitor(
          initialDevices = devices,
          log = log,
          parentScope = parentScope,
          shell = ShellExecutor.create(session),
          fetcher = PropertyFetcher.create(session),
          fields = fields,
          pollFrequency = pollFrequency,
          trackDeviceChanges = trackDeviceChanges(pollFrequency),
          trackJdwp = session.trackJdwp(),
          trackDeviceProcess = session.trackDeviceProcess(),
          receiver = receiver,
        )

      // tryRegister returns false when the disposable is already disposed, so the monitor is
      // closed at once instead of being left running with no owner to close it.
      if (!Disposer.tryRegister(disposable, monitor::close)) {
        monitor.close()
      }

      return monitor
    }

    /**
     * Returns a factory rather than a flow so the monitor can open a separate JDWP tracking flow
     * for each device serial it sees.
     */
    private fun AdbSession.trackJdwp(): (String) -> Flow<ListWithErrors<Int>> {
      return { device: String -> deviceServices.trackJdwp(DeviceSelector.fromSerialNumber(device)) }
    }

    /**
     * Like trackJdwp, this builds one app-process tracking flow per device serial on demand.
     */
    private fun AdbSession.trackDeviceProcess():
      (String) -> Flow<List<AppProcessEntry>> {
      return { device: String -> deviceServices.trackApp(DeviceSelector.fromSerialNumber(device)) }
    }
  }
}
