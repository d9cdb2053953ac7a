/*
 * Tracks processes on Android devices and reports device arrivals, departures, property snapshots
 * and merged process lists through one receiver callback. The constructor starts watchers for the
 * initial devices, then one coroutine follows connect and disconnect events while another re-sends
 * properties for every watched device after each pollFrequency delay. Each connected device gets
 * its own child scope in deviceWatchers with three coroutines: two keep the latest JDWP pid list
 * and app process list, and the third tags every process snapshot with them. deviceProperties
 * keeps the last property map sent per device, and close cancels the jobs and then runs the
 * disconnect path for each watched device.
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
 * pollFrequency is handed to delay, so it is in milliseconds and sets both the property poll
 * interval and the process tracking interval.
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
) : ProcessInfoMonitor, Closeable {

    /**
     * Keyed by device serial; a key's presence marks the device as watched, and sendDeviceChange
     * checks it before storing or reporting properties.
     */
    private val deviceWatchers = ConcurrentHashMap<String, CoroutineScope>()
    /**
     * Last property map reported per device, used as the baseline for the debug diff; it is
     * dropped on disconnect, so after a reconnect every key is logged again.
     */
    private val deviceProperties = ConcurrentHashMap<String, Map<String, Any>>()

    /**
     * Any coroutine started here through launchCancellable cancels this whole scope when it is
     * cancelled, so cancelling deviceChangeJob or pollJob also stops the other monitor-level work.
     */
    val scope = parentScope.childScope("ASfP Device Watcher", supervisor = true)

    private val deviceChangeJob: Job
    private val pollJob: Job

    init {
        // Initial devices are registered before event collection starts, and each gets an
        // immediate property snapshot.
        initialDevices.forEach { device ->
            deviceConnected(device)
            sendDeviceChange(device)
        }

        // collect all future device changes.
        deviceChangeJob = scope.launchCancellable {
            trackDeviceChanges.collect { change ->
                try {
                    when (change) {
                        is DeviceChange.DeviceChanged -> {
                            // unimplemented
                        }

                        is DeviceChange.DeviceConnected -> {
                            deviceConnected(change.device)
                            sendDeviceChange(change.device)
                        }

                        is DeviceChange.DeviceDisconnected -> {
                            deviceDisconnected(change.device)
                        }
                    }
                } catch (t: Throwable) {
                    log.error("ApplicationPidMergingProcessInfoMonitor:trackDeviceChanges $t", t)
                }
            }
        }

        pollJob = scope.launchCancellable {
            // Runs until cancelled, and the cancellation is raised by delay.
            while (true) {
                // Send a periodic update of all device properties.
                for (device in deviceWatchers.keys) {
                    sendDeviceChange(device)
                }
                delay(pollFrequency)
            }
        }
    }

    // Launches on the IO dispatcher; a cancellation also cancels the launching scope.
    private inline fun CoroutineScope.launchCancellable(crossinline block: suspend CoroutineScope.() -> Unit): Job =
        launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: CancellationException) {
                this@launchCancellable.cancel(e)
                throw e
            }
        }

    internal fun sendDeviceChange(device: String) {
        // Asynchronous, so the call returns before the shell commands run, and separate calls for
        // one device can finish in any order.
        scope.launchCancellable {
            guard {
                // With no prior entry, every current key shows up in the diff. ChangedDevice is
                // sent on every call for a watched device, even when the diff is empty.
                val priorProps = deviceProperties[device] ?: emptyMap()
                val currentProps = props(device)
                val diff = priorProps.diff(currentProps)
                for (key in diff.keys) {
                    log.debug("  $key: ${priorProps[key]}->${currentProps[key]}")
                }
                // Checked after the slow property read because the device may be disconnected
                // meanwhile; if its watcher is gone by then, nothing is stored or reported.
                if (!deviceWatchers.containsKey(device)) return@guard
                deviceProperties[device] = currentProps
                deviceChanged(device, DeviceProperties(currentProps))
            }
        }
    }

    /**
     * Maps each added or changed key to its new value and each removed key to null; for example
     * {a=1,b=2}.diff({a=1,b=3,c=4}) gives {b=3,c=4}, and {a=1}.diff({}) gives {a=null}.
     */
    internal fun <K : Any, V> Map<K, V>.diff(that: Map<K, V>): Map<K, V?> {
        val result = mutableMapOf<K, V?>()
        for ((key, valueBefore) in this) {
            val valueAfter = that[key]
            // A key whose new value is null is treated the same as a removed key.
            if (valueAfter == null) {
                result[key] = null
            } else if (valueAfter != valueBefore) {
                result[key] = valueAfter
            }
        }
        for ((key, v) in that) {
            if (!containsKey(key)) {
                result[key] = v
            }
        }
        return result
    }

    @RequiresBackgroundThread
    internal suspend fun props(serialNumber: String): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        result[MONITOR_DEVICE_ONLINE.key] = guard(false) {
            // Needs exact stdout; any extra characters, such as a carriage return, make the device
            // count as offline.
            shell.exec(serialNumber, "echo ack").stdout == "ack\n"
        }
        result[MONITOR_DEVICE_IS_ROOT.key] = guard(false) {
            shell.exec(serialNumber, "echo \$USER_ID").stdout == "0\n"
        }
        guard {
            result.putAll(fetcher.getprop(serialNumber))
        }
        return result
    }


    /**
     * A duplicate event for an active watcher is ignored, while an inactive leftover is cancelled
     * and replaced.
     */
    fun deviceConnected(device: String) {
        val prior = deviceWatchers[device]
        if (prior != null) {
            if (prior.isActive) {
                log.info("Device $device is already being watched. Ignoring duplicate deviceConnected event.")
                return
            } else {
                log.info("Restarting watcher for $device (previous scope inactive)")
                prior.cancel()
            }
        } else {
            log.info("Low level device connected $device")
        }

        // This local scope shadows the monitor-wide scope for the rest of the method.
        val scope = this.scope.childScope("ASfP Device Process Watcher $device")
        deviceWatchers[device] = scope

        // track the pids reported by JDWP
        var jdwpPids = listOf<Int>()
        scope.launchCancellable {
            try {
                trackJdwp(device).collect { pids -> jdwpPids = pids.toMutableList() }
            } catch (t: Exception) {
                // Anything that rethrowIfCancel does not rethrow ends this tracking with a
                // warning, and the last pid list stays in use.
                t.rethrowIfCancel(log)
                log.warn("JDWP tracking for device $device ended due to a connection error.", t)
            }
        }

        // update android pids
        var appProcesses = listOf<AppProcessEntry>()
        scope.launchCancellable {
            try {
                trackDeviceProcess(device).collect { processes -> appProcesses = processes }
            } catch (t: Exception) {
                t.rethrowIfCancel(log)
                log.warn("Process tracking for device $device ended due to a connection error.", t)
            }
        }

        // build takes all processInfo collected and appProcess and jdwpFlow and merges into correct ProcessChange and invokes receiver
        scope.launchCancellable {
            // Example: with jdwpPids [42] and an app entry for pid 42, process 42 becomes a copy
            // with isJdwp=true and that entry, while pid 7 passes through unchanged.
            trackDeviceProcesses(device, log, shell, fields, pollFrequency).collect { processes ->
                val mergedProcesses = processes.map { processInfo ->
                    // mark if JDWP
                    val withJdwp = if (processInfo.pid in jdwpPids) {
                        processInfo.copy(isJdwp = true)
                    } else {
                        processInfo
                    }

                    // mark if AppProcess
                    val appProcess = appProcesses.firstOrNull { it.pid == processInfo.pid }
                    if (appProcess != null) {
                        withJdwp.copy(appProcess = appProcess)
                    } else {
                        withJdwp
                    }
                }

                receiver.invoke(ProcessInfoMonitor.ProcessChange.ProcessesChanged(device, mergedProcesses))
            }
        }

        receiver(ProcessInfoMonitor.ProcessChange.AddedDevice(device))
    }

    fun deviceDisconnected(device: String) {
        // Devices that are not watched are ignored, so a repeated disconnect does nothing.
        val scope = deviceWatchers[device] ?: return
        log.info("Low level device disconnected $device ${deviceWatchers.size - 1}")
        scope.cancel()
        // This send runs asynchronously and usually finds the watcher already removed, in which
        // case it reports nothing.
        sendDeviceChange(device)
        receiver(ProcessInfoMonitor.ProcessChange.DeletedDevice(device))
        deviceWatchers.remove(device)
        deviceProperties.remove(device)
    }

    internal fun deviceChanged(device: String, changes: DeviceProperties) {
        receiver(ProcessInfoMonitor.ProcessChange.ChangedDevice(device, changes))
    }

    override fun close() {
        val devices = deviceWatchers.keys
        // The device scopes are cancelled before the loop below, so deviceDisconnected cancels
        // them again, which has no further effect.
        deviceWatchers.values.forEach { it.cancel() }
        deviceChangeJob.cancel()
        pollJob.cancel()
        for (device in devices) {
            deviceDisconnected(device)
        }
    }

    /**
     * Returns fallback o for any failure that rethrowIfCancel lets pass.
     */
    private suspend fun <T> guard(o: T, action: suspend () -> T): T {
        return try {
            action()
        } catch (t: Throwable) {
            t.rethrowIfCancel(log)
            o
        }
    }

    private suspend fun guard(action: suspend () -> Unit) {
        try {
            action()
        } catch (t: Throwable) {
            t.rethrowIfCancel(log)
        }
    }
}

/**
 * These two keys are filled by props from shell probes, not from getprop.
 */
val MONITOR_DEVICE_ONLINE = DeviceProperty("monitor.online", false)
val MONITOR_DEVICE_IS_ROOT = DeviceProperty("monitor.is_root", false)

/**
 * Keys read through getprop, with an empty-string default.
 */
val MONITOR_RO_DEBUGGABLE = DeviceProperty("ro.debuggable", "")
val MONITOR_JDWP_ENABLED = DeviceProperty("persist.debug.dalvik.vm.jdwp.enabled", "")
