/*
 * Starts one polling job per device that is online and has its properties set, and forwards each
 * polled process list to the receiver with isSystemProcess set for every pid that matches none of
 * the device's clients. Devices come from the initial list and then from the device-change flow,
 * where connect and change events both go through deviceConnected. Jobs are kept in a concurrent
 * map keyed by device. A disconnect cancels and drops that job and reports DeletedDevice. close()
 * disconnects every tracked device and then stops listening for changes.
 */
package com.android.tools.asfp.process.impl

import com.android.ddmlib.IDevice
import com.android.tools.asfp.process.ProcessInfo
import com.android.tools.asfp.process.ProcessInfoMonitor
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Tracks the processes of connected devices and marks each reported process by whether its pid
 * belongs to one of the device's clients.
 */
class ApplicationPidMergingProcessInfoMonitor(
  initialDevices: List<IDevice>,
  private val scope: CoroutineScope,
  private val shell: ShellExecutor,
  private val fields: List<ProcessInfo.Field>,
  private val pollFrequency: Long,
  private val trackDeviceChanges: Flow<DeviceChange>,
  private val receiver: (ProcessInfoMonitor.ProcessChange) -> Unit) :
ProcessInfoMonitor, Closeable {

  /**
   * At most one job per device: the presence of a key is what turns repeated connect or change
   * events into no-ops.
   */
  private val deviceJobs = ConcurrentHashMap<IDevice, Job>()
  private val deviceChangeJob: Job

  init {
    // Initial devices are registered before the flow is collected, so they are handled even if the
    // flow never emits.
    initialDevices.forEach(::deviceConnected)
    deviceChangeJob = scope.launch {
      trackDeviceChanges.collect {
        when (it) {
          is DeviceChange.DeviceChanged -> deviceChanged(it.device, it.changeMask)
          is DeviceChange.DeviceConnected -> deviceConnected(it.device)
          is DeviceChange.DeviceDisconnected -> deviceDisconnected(it.device)
        }
      }
    }
  }

  fun deviceConnected(device: IDevice) {
    // Devices that are offline or have no properties yet are skipped without being recorded; a
    // later change event retries them.
    if (device.isOnline && device.arePropertiesSet()) {
      if (deviceJobs.containsKey(device)) {
        return
      }
      deviceJobs[device] =
        CoroutineScope(scope.coroutineContext).launch {
          trackDeviceProcesses(device, shell, fields, pollFrequency)
            .collect { processes ->
              // Mark each process by whether its pid belongs to a client of the device.
              val applicationPids: Set<Int> = device.clients.map { it.clientData.pid }.toSet()
              val applicationAssignedProcesses =
                processes.map {
                  // Example: with client pids {1234}, process 1234 gets isSystemProcess false and
                  // process 1 gets true.
                  it.copy(isSystemProcess = !applicationPids.contains(it.pid))
                }
              receiver.invoke(ProcessInfoMonitor.ProcessChange.ProcessesChanged(
                device, applicationAssignedProcesses))
            }
        }
      receiver.invoke(ProcessInfoMonitor.ProcessChange.AddedDevice(device))
    }
  }

  fun deviceDisconnected(device: IDevice) {
    // Devices that have no job are ignored, so DeletedDevice is only reported for devices that
    // were added.
    deviceJobs[device]?.run {
      cancel()
      deviceJobs.remove(device)
      receiver.invoke(ProcessInfoMonitor.ProcessChange.DeletedDevice(device))
    }
  }

  /**
   * The change mask is ignored; any change just retries the connect checks.
   */
  private fun deviceChanged(device: IDevice, changeMask: Int) {
    deviceConnected(device)
  }

  override fun close() {
    // A ConcurrentHashMap key view tolerates removal while it is iterated, which
    // deviceDisconnected does.
    deviceJobs.keys.forEach { deviceDisconnected(it) }
    deviceChangeJob.cancel()
  }
}
