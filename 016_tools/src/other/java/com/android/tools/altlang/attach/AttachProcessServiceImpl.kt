/*
 * Builds the models behind the attach UI and starts watching devices and their processes as soon
 * as the service is constructed. The models share one PropertyGraph and are created in dependency
 * order, each taking models declared before it. Changes reported by the monitor are applied on the
 * UI thread. The device list is rebuilt from monitoredDevices, and process lists are accepted only
 * for the selected device. Every log call goes both to the IDE logger and to any registered
 * listeners. watchForProcess publishes a watch request into waitAttachModel and suspends until
 * that request's deferred completes.
 */
package com.android.tools.altlang.attach

import com.android.adblib.AdbSession
import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.android.tools.altlang.attach.process.ProcessInfoMonitor
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.run.editor.DeployTargetContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.UIUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

/**
 * Implementation of the attach process.
 */
class AttachProcessServiceImpl(
  val project: Project,
  val coroutineScope: CoroutineScope
) : AttachProcessService, Disposable {
  /**
   * One graph instance handed to every model built below.
   */
  private val propertyGraph = PropertyGraph()
  /**
   * Copy-on-write, so broadcast can iterate while listeners are added or removed elsewhere without
   * a ConcurrentModificationException.
   */
  private val logListeners = CopyOnWriteArrayList<(String, Throwable?) -> Unit>()
  /**
   * Each level forwards to the class logger, then to every listener with a level prefix; warn("x")
   * reaches listeners as "WARN: x".
   */
  val log: Logger = object : Logger() {
    private val delegate = logger<AttachProcessServiceImpl>()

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

    // Extra details go only to the delegate; listeners receive just the prefixed message and
    // throwable.
    override fun error(message: String, t: Throwable?, vararg details: String) {
      delegate.error(message, t, *details)
      broadcast("ERROR: $message", t)
    }

    private fun broadcast(message: String, t: Throwable?) {
      for (listener in logListeners) {
        listener(message, t)
      }
    }
  }

  /**
   * The listener is removed when parentDisposable is disposed, so a subscriber needs no manual
   * unregistration.
   */
  internal fun addLogListener(parentDisposable: Disposable, listener: (String, Throwable?) -> Unit) {
    logListeners.add(listener)
    Disposer.register(parentDisposable) { logListeners.remove(listener) }
  }

  internal val filterModel = FilterModel(propertyGraph)
  internal val deviceModel = DeviceModel(log, propertyGraph)
  internal val processModel = ProcessModel(propertyGraph, filterModel, deviceModel, ProcessInfoColumn.DEFAULT_COLUMNS)
  private val session: AdbSession = AdbLibService.getSession(project)
  private val memoryRegionFetcher = ProcessMemoryRegionFetcher.create(session, log)
  private val memoryReader = ProcessMemoryReader.create(session)
  internal val memoryRegionModel = MemoryRegionModel(log, coroutineScope, propertyGraph, memoryRegionFetcher, memoryReader, processModel, deviceModel, project)
  internal val waitAttachModel = WaitAttachModel(propertyGraph, processModel)
  internal val systemProcessChooserModel = SystemProcessChooserModel(log, propertyGraph, deviceModel, filterModel, processModel, memoryRegionModel)
  private val waitAttachMonitor = WaitProcessMonitor(waitAttachModel, deviceModel, processModel, systemProcessChooserModel, log)
  /**
   * Serial numbers of the devices currently known; a set, so a serial reported twice appears once
   * in the device list.
   */
  private val monitoredDevices = ConcurrentHashMap.newKeySet<String>()
  /**
   * Non-null once startMonitor has created the monitor.
   */
  private var processMonitor: ProcessInfoMonitor? = null

  /**
   * Kotlin runs initializers and init blocks in textual order. This block must stay below the
   * processMonitor initializer, or that initializer would reset the monitor to null after it is
   * created.
   */
  init {
    startMonitor()
  }

  private fun startMonitor() {
    // Prevents a second monitor from being created.
    if (processMonitor != null) return

    // Blocks until the bridge future resolves. With no bridge, no monitor is started and the
    // device list stays unset.
    val debugBridge: AndroidDebugBridge = AdbService.getInstance().getDebugBridge(project).get() ?: return
    
    // Initial device fetch
    val devices = debugBridge.devices
    monitoredDevices.addAll(devices.map { it.serialNumber })
    // Sorted for a stable order, e.g. {"emulator-5556", "emulator-5554"} becomes ["emulator-5554",
    // "emulator-5556"].
    deviceModel.setDevices(monitoredDevices.toList().sorted())

    // Set initial device from IDE context if available
    try {
        // Any failure here is only logged, so monitoring below still starts when no deploy target
        // can be resolved.
        val deployTargetContext = DeployTargetContext()
        val deployTargetProvider = deployTargetContext.currentDeployTargetProvider
        val deployTarget = deployTargetProvider.getDeployTarget(project)
        
        val devices = deployTarget.launchDevices(project).devices
        // We want a single device, but launchDevices can return multiple.
        // If we have one, use it.
        val targetDevice = devices.getOrNull(0)?.launchedDevice?.get()
        
        if (targetDevice != null) {
          deviceModel.setSelectedItem(targetDevice.serialNumber)
        }
    } catch (e: Exception) {
        log.warn("Failed to set initial device from DeployTargetContext", e)
    }

    // This service is passed as parent disposable, tying the monitor to the service's lifetime;
    // the lambda receives each change.
    processMonitor = ProcessInfoMonitor.create(
      parentDisposable = this,
      adb = debugBridge,
      scope = coroutineScope,
      project = project,
      log = log
    ) { change ->
      // Model updates must happen on the UI thread.
      UIUtil.invokeLaterIfNeeded {
        when (change) {
          is ProcessInfoMonitor.ProcessChange.AddedDevice -> {
            log.info("Device added: ${change.device}")
            monitoredDevices.add(change.device)
            deviceModel.setDevices(monitoredDevices.toList().sorted())
          }
          is ProcessInfoMonitor.ProcessChange.DeletedDevice -> {
            log.info("Device deleted: ${change.device}")
            monitoredDevices.remove(change.device)
            // The list is rebuilt from the set after removal. When the last device goes, the list
            // is empty and the process list is cleared below.
            val devices = monitoredDevices.toList().sorted()
            deviceModel.setDevices(devices)
            // Clear processes if no devices are left
            if (devices.isEmpty()) {
               processModel.allProcesses.setIfDifferent(emptyList())
            }
          }
          is ProcessInfoMonitor.ProcessChange.ChangedDevice -> {
            deviceModel.deviceChanged(change.device, change.properties)
          }
          is ProcessInfoMonitor.ProcessChange.ProcessesChanged -> {
             // Only update if the change is for the selected device
             // Otherwise, we might be showing processes for the wrong device
             val selectedDevice = deviceModel.selectedDevice.get()
             // Process lists for other devices are dropped here rather than stored.
             if (selectedDevice == change.device) {
               if (change.processes.isEmpty()) {
                 log.info("Received empty process list for device $selectedDevice")
               }
               processModel.setProcesses(change.processes)
             } else {
               log.debug("Ignored process change for ${change.device} (selected: $selectedDevice)")
             }
          }
        }
      }
    }
  }

  override fun dispose() {}

  override suspend fun watchForProcess(processName: String): ProcessAttachInfo? {
    // A fresh request per call; setting it replaces whatever watch the model held before.
    val watchedProcess = WaitAttachModel.WatchedProcess(processName)
    waitAttachModel.processName.set(watchedProcess)
    try {
      // Suspends until the request's deferred is completed. The finally block clears the property
      // on return, exception or cancellation.
      return watchedProcess.deferred.await()
    } finally {
      waitAttachModel.processName.set(null)
    }
  }
}
