/*
 * Implements ThermalMonitor wholly through ApkBinaryManager under the thermal_monitor name; the
 * on-device path constant reuses that name so tests can find the binary.
 */
package com.android.tools.profiler.tasks.system.thermal

import com.android.tools.profiler.tasks.system.ApkBinaryManager
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

class ThermalMonitorImpl(scope: CoroutineScope) : ApkBinaryManager(scope, THERMAL_MONITOR_NAME), ThermalMonitor {
  companion object {
    private const val THERMAL_MONITOR_NAME = "thermal_monitor"
    @VisibleForTesting
    const val THERMAL_MONITOR_ON_DEVICE_PATH = "/data/local/tmp/${THERMAL_MONITOR_NAME}"
  }
}
