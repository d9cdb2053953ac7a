/*
 * Keeps project-wide state for attaching to device processes: a logger that copies every message
 * to registered listeners, a per-executable cache of target correlation results, and the ADB
 * bridge once it is obtained. startMonitoring gets the bridge on an IO coroutine and seeds the
 * device model. It then passes ProcessInfoMonitor changes to the device and process models on the
 * UI thread. Each process list for the selected device is filled from the cache and shown at once,
 * then uncached executables are correlated in the background and the list is refreshed if new
 * matches appear. The cache is cleared whenever DapTargets.changes emits.
 */
package com.android.tools.altlang.attach

import com.android.altlang.dap.targets.DapTargets
import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.ProcessInfoMonitor
import com.android.tools.altlang.attach.process.ProcessInfoMonitor.ProcessChange
import com.android.tools.altlang.attach.process.ProcessTargetInfo
import com.android.tools.altlang.attach.process.impl.isKernelThread
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.run.editor.DeployTargetContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.UIUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

/**
 * Project-scoped service that owns long-lived state for the Attach to Process feature.
 */
@Service(Service.Level.PROJECT)
class AttachProcessService(
    val project: Project,
    val coroutineScope: CoroutineScope,
) : Disposable {

  companion object {
    fun getInstance(project: Project): AttachProcessService = project.service()
  }

  /**
   * A CopyOnWriteArrayList lets broadcast iterate while listeners are added or removed from other
   * threads, without locking.
   */
  private val logListeners = CopyOnWriteArrayList<(String, Throwable?) -> Unit>()

  // Correlation metadata cached per executable, keyed by executable path
  // (or process name as fallback).
  class CachedTargetInfo(val info: ProcessTargetInfo?)

  /**
   * Each value wraps a nullable info, so a stored null means "evaluated, no match", while a
   * missing key means "not yet evaluated".
   */
  internal val targetInfoCache = ConcurrentHashMap<String, CachedTargetInfo>()

  /**
   * Each level writes to the platform logger first, then sends a message with a level prefix to
   * every listener; for example, warn("x") reaches listeners as "WARN: x".
   */
  val log: Logger =
      object : Logger() {
        private val delegate = Logger.getInstance(AttachProcessService::class.java)

        override fun isDebugEnabled(): Boolean = delegate.isDebugEnabled

        override fun debug(message: String, t: Throwable?) {
          delegate.debug(message, t)
          broadcast("DEBUG: $message", t)
        }

        override fun info(message: String, t: Throwable?) {
          delegate.info(message, t)
          broadcast("INFO: $message", t)
        }

        override fun warn(message: String, t: Throwable?) {
          delegate.warn(message, t)
          broadcast("WARN: $message", t)
        }

        override fun error(message: String, t: Throwable?, vararg details: String) {
          delegate.error(message, t, *details)
          broadcast("ERROR: $message", t)
        }

        private fun broadcast(message: String, t: Throwable?) {
          for (listener in logListeners) listener(message, t)
        }
      }

  /**
   * Null if building the resolver or getting DapTargets throws, so callers must handle its
   * absence.
   */
  internal val linkResolver: DapTargetLinkResolver? = runCatching { createLinkResolver() }.getOrNull()

  private fun createLinkResolver(): DapTargetLinkResolver =
      DapTargetLinkResolver(project, DapTargets.getInstance(project), coroutineScope)

  // Bridge obtained in startMonitoring; used for synchronous device lookups.
  @Volatile private var debugBridge: AndroidDebugBridge? = null

  /**
   * Uses the bridge stored by startMonitoring and falls back to the global bridge. Returns null
   * when there is no bridge, no device matches, or more than one device has the serial.
   */
  internal fun findConnectedDevice(serialNumber: String): IDevice? =
      (debugBridge ?: AndroidDebugBridge.getBridge())?.devices?.singleOrNull { it.serialNumber == serialNumber }

  init {
    // Invalidate the cached target info whenever the targets change.
    coroutineScope.launch(Dispatchers.Default) {
      // If DapTargets cannot be obtained, no collector runs and cache entries are never
      // invalidated.
      runCatching { DapTargets.getInstance(project).changes }.getOrNull()?.collect {
        targetInfoCache.clear()
      }
    }
  }

  /** Registers a log listener that auto-removes when [parentDisposable] is disposed. */
  internal fun addLogListener(parentDisposable: Disposable, listener: (String, Throwable?) -> Unit) {
    logListeners.add(listener)
    // Removal is tied to parentDisposable, so the listener lives only as long as its owner.
    Disposer.register(parentDisposable) { logListeners.remove(listener) }
  }

  /**
   * Resolves [AndroidDebugBridge] via [AdbService] and starts process monitoring,
   * feeding device and process changes into [deviceModel] and [processModel].
   * The work runs in [parentScope]; the monitor is tied to [parentDisposable].
   */
  internal fun startMonitoring(
      deviceModel: DeviceModel,
      processModel: ProcessModel,
      parentDisposable: Disposable,
      parentScope: CoroutineScope,
  ) {
    // Holds serial numbers written first by the IO coroutine and later by monitor callbacks on the
    // UI thread, hence a concurrent set.
    val monitoredDevices = ConcurrentHashMap.newKeySet<String>()
    parentScope.launch(Dispatchers.IO) {
      val adbService = AdbService.getInstance()
      val bridge =
          try {
            adbService.getDebugBridge(project).await()
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            log.warn("Failed to obtain AndroidDebugBridge", e)
            null
          }
      if (bridge == null) return@launch
      // Stored so that findConnectedDevice can later look up devices synchronously.
      debugBridge = bridge

      monitoredDevices.addAll(bridge.devices.map { it.serialNumber })
      // Sorting keeps the device order stable whatever order the bridge reports.
      val initialDevices = monitoredDevices.toList().sorted()

      // The serial of the toolbar's deploy target is passed as the preferred selection and may be
      // null.
      UIUtil.invokeLaterIfNeeded { deviceModel.setDevicesAndSelect(initialDevices, toolbarDeviceSerialNumber()) }

      ProcessInfoMonitor.create(
          disposable = parentDisposable,
          debugBridge = bridge,
          parentScope = parentScope,
          project = project,
          log = log,
      ) { change ->
        UIUtil.invokeLaterIfNeeded {
          // Runs on the UI thread, so all model updates for monitor changes happen there.
          when (change) {
            is ProcessChange.AddedDevice -> {
              log.info("Device added: ${change.device}")
              monitoredDevices.add(change.device)
              deviceModel.setDevices(monitoredDevices.toList().sorted())
            }
            is ProcessChange.DeletedDevice -> {
              log.info("Device deleted: ${change.device}")
              monitoredDevices.remove(change.device)
              val devices = monitoredDevices.toList().sorted()
              deviceModel.setDevices(devices)
              // The process list is cleared only when no devices remain; otherwise it is left as
              // it is.
              if (devices.isEmpty()) {
                processModel.allProcesses.setIfDifferent(emptyList())
              }
            }
            is ProcessChange.ChangedDevice -> {
              deviceModel.deviceChanged(change.device, change.properties)
            }
            is ProcessChange.ProcessesChanged -> {
              val selectedDevice = deviceModel.selectedDevice.get()
              // Lists for devices that are not selected are dropped, not cached.
              if (selectedDevice == change.device) {
                if (change.processes.isEmpty()) {
                  log.info("Received empty process list for device $selectedDevice")
                }
                // Cached matches are shown immediately; resolveUncachedTargetsAsync then handles
                // the rest without blocking the UI thread.
                val enriched = applyCachedTargetInfo(change.processes)
                processModel.setProcesses(enriched)
                resolveUncachedTargetsAsync(change.device, enriched, deviceModel, processModel, parentScope)
              } else {
                log.debug(
                    "Ignored process change for ${change.device} (selected: $selectedDevice)"
                )
              }
            }
          }
        }
      }
    }
  }

  private fun toolbarDeviceSerialNumber(): String? {
    return try {
      val deploymentTarget = DeployTargetContext().currentDeployTargetProvider.getDeployTarget(project)
      val connectedDevices = deploymentTarget.getAndroidDevices(project)
      // Takes the serial of the first device in the deploy target that has a ddmlib device, or
      // null if none has one.
      connectedDevices.firstNotNullOfOrNull { it.ddmlibDevice }?.serialNumber
    } catch (e: Exception) {
      log.warn("Failed to set initial device from DeployTargetContext", e)
      null
    }
  }

  /**
   * For each process whose executable was previously evaluated for target info,
   * copies the cached metadata into the process entry.
   */
  private fun applyCachedTargetInfo(processes: List<ProcessInfo>): List<ProcessInfo> = processes.map { proc ->
    val key = ProcessModel.executablePathOrName(proc)
    val cached = targetInfoCache[key]
    // A cached null info replaces any targetInfo the process already carried.
    if (cached != null) proc.copy(targetInfo = cached.info) else proc
  }

  /**
   * Resolves target info for processes whose executables are not yet in the cache,
   * updates the cache, and reapplies the cached info to [processModel] if any new
   * matches were found while [device] is still selected.
   */
  internal fun resolveUncachedTargetsAsync(
      device: String,
      processes: List<ProcessInfo>,
      deviceModel: DeviceModel,
      processModel: ProcessModel,
      tabScope: CoroutineScope,
  ) {
    // Kernel threads, empty keys and keys starting with "[" are never correlated or cached; for
    // example, a key "[kworker/0:1]" is skipped.
    val uncached = processes.filter { proc ->
      !proc.isKernelThread() &&
          ProcessModel.executablePathOrName(proc).let { key ->
            key.isNotEmpty() && !key.startsWith("[") && !targetInfoCache.containsKey(key)
          }
    }
    if (uncached.isEmpty()) return

    val targets = runCatching { DapTargets.getInstance(project) }.getOrNull() ?: return

    tabScope.launch(Dispatchers.Default) {
      var foundNewMatches = false
      for (proc in uncached) {
        val key = ProcessModel.executablePathOrName(proc)
        // Checked again because an earlier iteration with the same key, or another run, may
        // already have filled the entry, so duplicate executables are resolved once.
        if (targetInfoCache.containsKey(key)) continue
        val resolved =
            try {
              ProcessModel.correlateProcessWithTargets(targets, proc)
            } catch (e: Throwable) {
              if (e is CancellationException || e is ProcessCanceledException) throw e
              proc
            }
        targetInfoCache[key] = CachedTargetInfo(resolved.targetInfo)
        if (resolved.targetInfo != null) foundNewMatches = true
      }
      if (foundNewMatches) {
        UIUtil.invokeLaterIfNeeded {
          // Refreshes only if the device is still selected. The cache is reapplied to the current
          // list rather than the older snapshot, so a newer process list is not overwritten.
          if (deviceModel.selectedDevice.get() == device) {
            processModel.setProcesses(applyCachedTargetInfo(processModel.allProcesses.get()))
          }
        }
      }
    }
  }

  /**
   * The injected coroutineScope is not cancelled here, and the listener list and cache are left as
   * they are.
   */
  override fun dispose() {}
}
