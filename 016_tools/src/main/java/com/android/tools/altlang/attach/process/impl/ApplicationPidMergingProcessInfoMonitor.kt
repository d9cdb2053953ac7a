/*
 * Watches Android devices by serial and reports device and process changes to a single receiver
 * callback. Each connected device gets its own child coroutine scope, stored in deviceWatchers.
 * That scope merges a periodic process list with the latest JDWP pids and app process entries. A
 * poll loop re-reads every watched device's properties every pollFrequency milliseconds and emits
 * ChangedDevice. Connect and disconnect events come from collecting trackDeviceChanges with
 * DeviceChangeCollector. Cancellation reaching any top-level job cancels the whole monitor scope.
 */
package com.android.tools.altlang.attach.process.impl

import com.android.adblib.AppProcessEntry
import com.android.adblib.ListWithErrors
import com.android.tools.altlang.attach.device.PropertyFetcher
import com.android.tools.altlang.attach.device.ShellExecutor
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.ProcessInfoMonitor
import com.android.tools.altlang.attach.process.rethrowIfCancel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Implementation of [ProcessInfoMonitor] that merges the device-level process tracking
 * with the JDWP pids and the app process entries reported for each device.
 */
class ApplicationPidMergingProcessInfoMonitor(
  initialDevices: List<String>,
  private val log: Logger,
  parentScope: CoroutineScope,
  private val shell: ShellExecutor,
  private val fetcher: PropertyFetcher,
  private val fields: List<ProcessInfo.Field>,
  private val pollFrequency: Long,
  private val trackDeviceChanges: Flow<DeviceChange>,
  private val trackJdwp: (String) -> Flow<ListWithErrors<Int>>,
  private val trackDeviceProcess: (String) -> Flow<List<AppProcessEntry>>,
  private val receiver: (ProcessInfoMonitor.ProcessChange) -> Unit
): ProcessInfoMonitor, Closeable {

  /**
   * Maps a serial to its watcher scope. An entry whose scope is active means the device is
   * watched, and sendDeviceChange checks this before it stores or emits anything.
   */
  internal val deviceWatchers = ConcurrentHashMap<String, CoroutineScope>()
  /**
   * Holds the last stored property snapshot per device, used as the "before" side of the debug
   * diff; cleared on disconnect.
   */
  internal val deviceProperties = ConcurrentHashMap<String, Map<String, Any?>>()

  /**
   * As a supervisor scope, an ordinary failure in one child does not cancel its siblings.
   * Cancellation is handled differently: the catch blocks below cancel this scope explicitly.
   */
  val scope = parentScope.childScope("ASfP Device Watcher", supervisor = true)

  private val deviceChangeJob: Job
  private val pollJob: Job

  init {
    // Initial devices are registered and sent AddedDevice synchronously, before either tracking
    // job is launched.
    initialDevices.forEach {
      deviceConnected(it)
      sendDeviceChange(it)
    }

    deviceChangeJob = scope.launch(Dispatchers.IO) {
      try {
        trackDeviceChanges.collect(DeviceChangeCollector(this@ApplicationPidMergingProcessInfoMonitor))
      } catch (e: CancellationException) {
        // A cancelled device-change collection tears down the whole monitor, including the poll
        // loop and every device watcher.
        scope.cancel(e)
        throw e
      }
    }

    pollJob = scope.launch(Dispatchers.IO) {
      try {
        while (true) {
          // Each call launches its own coroutine, so a slow shell probe on one device does not
          // delay the loop or the other devices.
          deviceWatchers.keys.forEach { sendDeviceChange(it) }
          delay(pollFrequency)
        }
      } catch (e: CancellationException) {
        scope.cancel(e)
        throw e
      }
    }
  }

  internal fun sendDeviceChange(device: String) {
    scope.launch(Dispatchers.IO) {
      try {
        guard {
          val priorProps = deviceProperties[device] ?: mapOf()
          val currentProps = props(device)
          val diff = diff(priorProps, currentProps)

          diff.keys.forEach { key ->
            log.debug("  $key: ${priorProps[key]}->${currentProps[key]}")
          }

          // The device may have been disconnected while its properties were read. Then the scope
          // is inactive or removed, and the snapshot is dropped without emitting.
          if (deviceWatchers[device]?.isActive != true) return@guard
          deviceProperties[device] = currentProps
          // The event carries the full current property map, not just the diff.
          deviceChanged(device, DeviceProperties(currentProps))
        }
      } catch (e: CancellationException) {
        scope.cancel(e)
        throw e
      }
    }
  }

  /**
   * Keys that were removed, or whose new value is null, map to null; changed keys map to their new
   * value; unchanged keys are omitted. For example, before {a=1,b=2,d=5} and after {a=1,b=3,c=4}
   * gives {b=3,d=null,c=4}.
   */
  internal fun <K,V> diff(before: Map<K, V>, after: Map<K, V>): Map<K, V?> {
    val result = mutableMapOf<K, V?>()
    before
      .forEach { (k, vBefore) ->
        val vAfter = after[k]
        when {
          vAfter == null -> result[k] = null
          vAfter != vBefore -> result[k] = vAfter
        }
      }
    after
      .filterKeys { k -> !before.contains(k) }
      .forEach { (k, vAfter) -> result[k] = vAfter }
    return result
  }

  /**
   * Each probe is guarded separately, so a failed shell call leaves false for that flag, and a
   * failed getprop leaves only the two monitor flags. The getprop entries are written last and
   * would overwrite a monitor key with the same name.
   */
  @RequiresBackgroundThread
  internal suspend fun props(serialNumber: String): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()

    result[MONITOR_DEVICE_ONLINE.key] = guard(false) {
      val ack = shell.exec(serialNumber, "echo ack")
      ack.stdout == "ack\n"
    }
    result[MONITOR_DEVICE_IS_ROOT.key] = guard(false) {
      val user = shell.exec(serialNumber, "echo \$USER_ID").stdout
      user == "0\n"
    }
    guard {
      fetcher.getprop(serialNumber).forEach { (k, v) ->
        result[k] = v
      }
    }
    return result
  }

  /**
   * A repeated connect for an actively watched device is ignored, while an inactive leftover scope
   * is cancelled and replaced.
   */
  fun deviceConnected(device: String) {
    val previousScope = deviceWatchers[device]
    if (previousScope != null) {
      if (previousScope.isActive) {
        log.info("Device $device is already being watched. Ignoring duplicate deviceConnected event.")
        return
      } else {
        log.info("Restarting watcher for $device (previous scope inactive)")
        previousScope.cancel()
      }
    } else {
      log.info("Low level device connected $device")
    }

    val scope = scope.childScope("ASfP Device Process Watcher $device")
    deviceWatchers[device] = scope

    // Holds the latest JDWP pid list; each emission replaces it, and it is read by the merge
    // coroutine below.
    var jdwpPids = listOf<Int>()
    scope.launch(Dispatchers.IO) {
      try {
        try {
          trackJdwp(device).collect { jdwpPids = it }
        } catch (e: Exception) {
          // A non-cancellation error ends only this stream, and the last received pid list stays
          // in use for merging.
          rethrowIfCancel(e, log)
          log.warn("JDWP tracking for device $device ended due to a connection error.", e)
        }
      } catch (e: CancellationException) {
        scope.cancel(e)
        throw e
      }
    }

    var appProcesses = listOf<AppProcessEntry>()

    scope.launch(Dispatchers.IO) {
      try {
        try {
          trackDeviceProcess(device).collect { appProcesses = it }
        } catch (e: Exception) {
          rethrowIfCancel(e, log)
          log.warn("Process tracking for device $device ended due to a connection error.", e)
        }
      } catch (e: CancellationException) {
        scope.cancel(e)
        throw e
      }
    }

    scope.launch(Dispatchers.IO) {
      try {
        trackDeviceProcesses(device, log, shell, fields, pollFrequency).collect { processes ->
          val currentJdwpPids = jdwpPids
          // Both lists are read once per emission, so every process in one batch is merged against
          // the same lists.
          val currentAppProcesses = appProcesses
          // For example, processes 100 and 200 with JDWP pids [200] and an app entry for pid 100:
          // 200 gets isDebuggingEnabled, and 100 gets that appProcess.
          val withJdwpList = processes.map { processInfo ->
            val p: ProcessInfo = if (currentJdwpPids.contains(processInfo.pid)) {
                processInfo.copy(isDebuggingEnabled = true)
              } else {
                processInfo
              }
            val process = currentAppProcesses.firstOrNull { it.pid == processInfo.pid }
            process?.let { p.copy(appProcess = it) } ?: p
          }

          receiver(ProcessInfoMonitor.ProcessChange.ProcessesChanged(device, withJdwpList))
        }
      } catch (e: CancellationException) {
        scope.cancel(e)
        throw e
      }
    }

    receiver(ProcessInfoMonitor.ProcessChange.AddedDevice(device))
  }

  /**
   * The scope is cancelled first, so the sendDeviceChange call below reads properties but emits
   * nothing. DeletedDevice goes out before the map entries are removed.
   */
  fun deviceDisconnected(device: String) {
    val scope = deviceWatchers[device] ?: return
    log.info("Low level device disconnected $device ${deviceWatchers.size - 1}")

    scope.cancel()
    sendDeviceChange(device)
    receiver(ProcessInfoMonitor.ProcessChange.DeletedDevice(device))
    deviceWatchers.remove(device)
    deviceProperties.remove(device)
  }

  internal fun deviceChanged(device: String, changes: DeviceProperties) {
    receiver(ProcessInfoMonitor.ProcessChange.ChangedDevice(device, changes))
  }

  override fun close() {
    // This is a live view of the keys. Every watcher is cancelled first, then each device goes
    // through deviceDisconnected, which emits DeletedDevice and removes its entries.
    val devices = deviceWatchers.keys
    deviceWatchers.values.forEach(CoroutineScope::cancel)
    deviceChangeJob.cancel()
    pollJob.cancel()
    devices.forEach(::deviceDisconnected)
  }

  /**
   * Returns the action's result, or o on any throwable other than cancellation, after passing it
   * to rethrowIfCancel.
   */
  private suspend fun <T> guard(o: T, action: suspend () -> T): T {
    return try {
      action()
    } catch (t: Throwable) {
      rethrowIfCancel(t, log)
      o
    }
  }
  /**
   * Any non-cancellation failure stops the action where it failed and is swallowed.
   */
  private suspend fun guard(action: suspend () -> Unit) {
    try {
      action()
    } catch (t: Throwable) {
      rethrowIfCancel(t, log)
    }
  }
}

/**
 * List of interesting device properties.
 */

val MONITOR_DEVICE_ONLINE = DeviceProperty<Boolean>("monitor.online",
  false)

/**
 * The two monitor.* keys are not system properties; props fills them from shell probes.
 */
val MONITOR_DEVICE_IS_ROOT = DeviceProperty<Boolean>("monitor.is_root",
  false)

/**
 * These keys are system property names, looked up in the getprop entries that props merges into
 * the same map.
 */
val MONITOR_RO_DEBUGGABLE = DeviceProperty<String>("ro.debuggable",
  "")

val MONITOR_SYS_BOOT_COMPLETED = DeviceProperty<String>("sys.boot_completed",
  "")

val MONITOR_JDWP_ENABLED = DeviceProperty<String>("persist.debug.dalvik.vm.jdwp.enabled",
  "")

val MONITOR_TRADEFED_SYS_BOOT_COMPLETED = DeviceProperty<String>("sys.bootstat.first_boot_completed",
  "")
