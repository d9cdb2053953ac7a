package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.pid
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Monitors the process list for updates and looks for the specified wait process to be started.
 * Once the process starts, will attach the debugger.
 *
 * @property waitAttachModel the model that determines which process we should wait for.
 * @property deviceModel used to get the connected device to get the device name.
 * @property processModel the ProcessModel that contains the process list to monitor.
 * @property systemProcessChooserModel the model to get the debugger name.
 * @property log the logger to write to.
 */
class WaitProcessMonitor(
  private val waitAttachModel: WaitAttachModel,
  private val deviceModel: DeviceModel,
  processModel: ProcessModel,
  private val systemProcessChooserModel: SystemProcessChooserModel,
  private val log: Logger
) {
  init {
    /**
     * The process currently being watched.
     * Used to track multiple attach requests and cancel any outstanding attach request.
     */
    var activeWatchedProcess: WaitAttachModel.WatchedProcess? = null
    // add() acts as a test-and-set. Each watch's deferred is completed at most once, whether by
    // cancellation or by attach.
    val invokedWatchers = Collections.newSetFromMap(ConcurrentHashMap<WaitAttachModel.WatchedProcess, Boolean>())

    // Listens for a wait process request.
    waitAttachModel.processName.afterChange { newProcess ->
      val oldProcess = activeWatchedProcess
      activeWatchedProcess = newProcess
      // Compared by identity: setting the same instance again does not cancel it. An equal but
      // distinct request still cancels the old one.
      if (oldProcess != null && oldProcess !== newProcess) {
        if (invokedWatchers.add(oldProcess)) {
          oldProcess.deferred.completeExceptionally(CancellationException("Watch was overwritten by a new request"))
        }
      }
      if (newProcess != null) {
        log.info("WaitProcessMonitor: Started watching for '$newProcess'. Ignoring pre-existing PIDs: ${newProcess.priorPids}")
      }
      else {
        log.info("WaitProcessMonitor: Stopped watching.")
      }
    }

    // Listens for the process list to update and for the desired process to start.
    processModel.allProcesses.afterChange { newProcessList ->
      val watchedProcess = waitAttachModel.processName.get() ?: return@afterChange
      newProcessList
        .filter { it.name == watchedProcess.name }
        .forEach { process ->
          if (watchedProcess.priorPids.contains(process.pid)) {
            log.info("WaitProcessMonitor: Saw '${watchedProcess}' (PID ${process.pid}) but it matches a pre-existing PID. Ignoring.")
          }
          else {
            log.info("WaitProcessMonitor: Saw '${watchedProcess}' (PID ${process.pid}). Attaching!")
            // Ensure this watch hasn't already been completed or cancelled.
            if (invokedWatchers.add(watchedProcess)) {
              // Stop watching.
              waitAttachModel.processName.set(null)
              // The device name is an empty string when no device is selected.
              val device = deviceModel.selectedDevice.get() ?: ""
              watchedProcess.deferred.complete(ProcessAttachInfo(device, process.pid, process.name,
                                                                 systemProcessChooserModel.selectedDebuggerId.get()))
            }
            // Stops at the first new PID, so a list update makes at most one attach attempt.
            return@afterChange
          }
        }
    }
  }
}
