package com.android.tools.asfp.process.impl

import com.android.ddmlib.IDevice
import com.android.tools.asfp.process.ProcessInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The number of per-device process flows currently being collected. */
@Volatile
internal var perDeviceProcessInfoMonitorCount: Int = 0
    private set

/**
 * Tracks live device processes serially, by continuously polling the device via the given
 * [shell].
 */
internal fun trackDeviceProcesses(
    device: IDevice,
    shell: ShellExecutor,
    fields: List<ProcessInfo.Field>,
    pollFrequency: Long = 1000
): Flow<List<ProcessInfo>> = flow {
    perDeviceProcessInfoMonitorCount += 1

    try {
        // Start monitoring serially
        val psFields = fields.joinToString(",") { it.field }
        val psCommand = "ps -M -o $psFields"

        var priorProcessPids = emptySet<Int>()
        while (true) {
            val stdout = shell.exec(
                device, psCommand
            )
            val next =
                assignLauncherProcess(parsePsStdout(stdout))

            // No processes reported; poll again right away.
            if (next.isEmpty()) {
                continue
            }

            if (priorProcessPids.isEmpty()) {
                emit(next)
            } else {
                // After the first emission, a pid is reported only if it also appeared in the
                // previous poll, so a new process shows up one poll late.
                emit(next.filter { it.pid in priorProcessPids })
            }

            // Holds every pid from this poll, not just the emitted ones.
            priorProcessPids = next.map { it.pid }.toSet()
            delay(pollFrequency)
        }
    } finally {
        // Runs on cancellation too, so the count drops once collection stops.
        perDeviceProcessInfoMonitorCount -= 1
    }
}
