package com.android.tools.altlang.attach

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Best-effort process context resolution with a bounded timeout.
 *
 * Falls back to a default context for the device and pid when resolution does not finish in time.
 */
internal suspend fun MemoryRegionModel.lookupProcessContext(
  serialNumber: String,
  pid: Int,
  processName: String,
): MemoryRegionModel.SelectedProcessContext {
  // withTimeoutOrNull yields null after two seconds, so a slow lookup falls back to the default
  // context instead of stalling the caller.
  val resolved =
    withTimeoutOrNull(2.seconds) { resolveSelectedProcessContext(serialNumber, pid, processName) }
  return resolved ?: fallbackProcessContext(serialNumber, pid)
}
