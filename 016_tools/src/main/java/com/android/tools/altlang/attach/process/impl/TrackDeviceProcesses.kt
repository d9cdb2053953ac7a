/*
 * Polls one device for its process list and emits each result from a flow that loops until its
 * collector is cancelled. Each cycle reads tracer pids and ps output, then adds launcher and
 * tracer data. Failures emit an empty list and reset the baseline.
 */
package com.android.tools.altlang.attach.process.impl

import com.android.tools.altlang.attach.device.ShellExecutor
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.rethrowIfCancel
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Number of device process monitors currently running.
@Volatile
var perDeviceProcessInfoMonitorCount = 0
    /**
     * Only code in this file can change it.
     */
    private set

fun trackDeviceProcesses(
        serialNumber: String,
        log: Logger,
        shell: ShellExecutor,
        fields: List<ProcessInfo.Field>,
        pollFrequency: Long = 5000
): Flow<List<ProcessInfo>> =
        flow {
            // The flow body runs once per collector, and the finally block undoes this on
            // cancellation or error.
            perDeviceProcessInfoMonitorCount++
            try {
                val psFields =
                        fields.filterNot { it.psIgnore }.joinToString(separator = ",") { it.field }
                // Fields marked psIgnore are left out of the column list.
                val psCommand = "ps -M -o $psFields"
                var priorProcessPids = setOf<Int>()

                while (true) {
                    try {
                        // Prints "pid tracerPid" for each process whose TracerPid is nonzero.
                        val trackerIdStdout = shell.exec(serialNumber, "grep -sH \"TracerPid:[[:space:]]*[1-9]\" /proc/*/status | sed -E 's#/proc/([0-9]+)/status:TracerPid:[[:space:]]*([0-9]+).*#\\1 \\2#'\n").stdout
                        val tracerPids = parseTracerPids(trackerIdStdout)
                        val psResult = shell.exec(serialNumber, psCommand)
                        val parsedProcesses = parsePsStdout(psResult.stdout)
                        val assignedProcesses = parsedProcesses.assignLauncherProcess().assignTracerPids(tracerPids)

                        val snapshotProcessPids = assignedProcesses.map { it.pid }.toSet()
                        // After the first non-empty poll, a process is emitted only if it was also
                        // seen in the previous poll. For example, polls {1,2} then {1,2,3} emit 1
                        // and 2 both times.
                        if (priorProcessPids.isEmpty() && assignedProcesses.isNotEmpty()) {
                            emit(assignedProcesses)
                        } else {
                            emit(assignedProcesses.filter { priorProcessPids.contains(it.pid) })
                        }
                        priorProcessPids = snapshotProcessPids
                    } catch (e: Exception) {
                        // Cancellation propagates and ends the loop; any other error is treated as
                        // the device being offline.
                        e.rethrowIfCancel(log)
                        log.warn("Device '$serialNumber' appears to be offline. Polling will continue.", e)
                        emit(emptyList<ProcessInfo>())
                        // An empty baseline makes the next non-empty poll emit every process.
                        priorProcessPids = setOf()
                    }

                    // Only refresh list every pollFrequency milliseconds.
                    delay(pollFrequency)
                }
            } finally {
                perDeviceProcessInfoMonitorCount--
            }
        }
