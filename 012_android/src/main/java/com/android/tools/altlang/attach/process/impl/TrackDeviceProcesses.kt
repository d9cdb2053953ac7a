/*
 * Builds a cold flow that polls one device every pollFrequency milliseconds, merging ps output,
 * traced-process output and package paths into lists of ProcessInfo. Each active collection raises
 * a shared counter, which the finally block lowers when collection ends. A failed poll emits an
 * empty list and clears the remembered pids.
 */
package com.android.tools.altlang.attach.process.impl

import com.android.tools.altlang.attach.device.ShellExecutor
import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.rethrowIfCancel
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Volatile
var perDeviceProcessInfoMonitorCount = 0
  private set

fun trackDeviceProcesses(
  serialNumber: String,
  log: Logger,
  shell: ShellExecutor,
  fields : List<ProcessInfo.Field>,
  pollFrequency: Long = 5000
): Flow<List<ProcessInfo>> = flow {
  perDeviceProcessInfoMonitorCount++
  try {
    // Fields marked psIgnore are left out of the ps columns, so two kept fields with values a and
    // b give "a,b".
    val psFields = fields.filterNot { it.psIgnore }.joinToString(",") { it.field }
    val psCommand = "ps -M -o $psFields"
    var priorProcessPids : Set<Int> = setOf()
    val packagePaths = PackagePaths { shell.exec(serialNumber, PACKAGE_PATHS_QUERY).stdout }
    while (true) {
      try {
        val tracerPidsOutput = shell.exec(serialNumber, NATIVE_DEBUGGED_PROCESSES_QUERY)
        val tracerPids = parseTracerPids(tracerPidsOutput.stdout)
        // packagePaths.current receives the list after launcher assignment.
        val processInfos = parsePsStdout(shell.exec(serialNumber, psCommand).stdout)
          .assignLauncherProcess()
          .let { it.assignTracerPids(tracerPids).assignApplicationPaths(packagePaths.current(it)) }

        if (priorProcessPids.isEmpty() && processInfos.isNotEmpty()) {
          // Every process is new; this may be the first poll.
          emit(processInfos)
        } else {
          // Otherwise only processes already seen in the previous poll are emitted.
          emit(processInfos.filter { it.pid in priorProcessPids })
        }
        priorProcessPids = processInfos.map { it.pid }.toSet()
      } catch (e: Exception) {
        e.rethrowIfCancel(log)
        log.warn("Device '${serialNumber}' appears to be offline. Polling will continue.", e)
        emit(listOf())
        // An empty set sends the next non-empty poll through the first branch, emitting every
        // process.
        priorProcessPids = setOf()
      }
      // delay is cancellable, so cancelling the collector ends this loop and runs the finally
      // block.
      delay(pollFrequency)
    }
  } finally {
    perDeviceProcessInfoMonitorCount--
  }
}
