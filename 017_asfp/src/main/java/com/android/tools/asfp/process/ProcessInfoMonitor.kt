package com.android.tools.asfp.process

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.tools.asfp.process.impl.ApplicationPidMergingProcessInfoMonitor
import com.android.tools.asfp.process.impl.ShellExecutor
import com.android.tools.asfp.process.impl.trackDeviceChanges
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * [ProcessInfoMonitor] gathers information about processes on an [IDevice] and provides
 * notifications on changes about added/removed/updated processes and devices.
 */
interface ProcessInfoMonitor {
  /** [ProcessChange]s represent updates about processes on an Android device. */
  sealed interface ProcessChange {
    /**
     * Every change names the device it applies to.
     */
    val device: IDevice

    /** A new device was added. */
    data class AddedDevice(override val device: IDevice) : ProcessChange

    /** Processes on a device changed. */
    data class ProcessesChanged(
      override val device: IDevice,
      /** New list of processes on the device. */
      val processes: List<ProcessInfo>,
    ) : ProcessChange

    /** A device was deleted. */
    data class DeletedDevice(override val device: IDevice) : ProcessChange
  }

  companion object {
    /**
     * Looked up on each access, not cached.
     */
    val log: Logger
      get() = Logger.getInstance(ProcessInfoMonitor::class.java)

    /**
     * Creates, starts and returns a [ProcessInfoMonitor]. It is closed when [disposable] is
     * disposed.
     */
    fun create(
      disposable: Disposable,
      debugBridge: AndroidDebugBridge,
      project: Project,
      fields: List<ProcessInfo.Field> =
        listOf(
          ProcessInfo.Field.PID,
          ProcessInfo.Field.PPID,
          ProcessInfo.Field.NAME,
          ProcessInfo.Field.ARGS,
          ProcessInfo.Field.PERCENT_CPU,
          ProcessInfo.Field.PERCENT_MEM,
        ),
      pollFrequency: Long = 1000,
      receiver: (ProcessChange) -> Unit,
    ): ProcessInfoMonitor {
      val parentScope = AndroidCoroutineScope(disposable = disposable)
      val session = AdbLibService.getSession(project)
      // Failures in child coroutines are logged as warnings rather than propagated.
      val exceptionHandler =
        CoroutineExceptionHandler { _, exception -> log.warn("Error in a coroutine: $exception") }
      return ApplicationPidMergingProcessInfoMonitor(
          debugBridge.devices.toList(),
          CoroutineScope(parentScope.coroutineContext + SupervisorJob() + exceptionHandler),
          ShellExecutor.create(session),
          fields,
          pollFrequency,
          trackDeviceChanges(pollFrequency),
          receiver,
        )
        .also { Disposer.register(disposable) { it.close() } }
    }
  }
}
