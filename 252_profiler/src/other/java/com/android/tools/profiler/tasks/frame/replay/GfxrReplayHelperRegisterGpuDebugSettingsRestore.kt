/*
 * Restores each saved global setting on the device, logging any failure and continuing, so one
 * failed setting does not stop the remaining ones.
 */
package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.deviceconnection.restoreGlobalSetting
import com.android.tools.profiler.utils.runCatchingCancellable

private suspend fun GfxrReplayHelper.restoreGpuDebugSettings(originalValues: Map<String, String>) =
  originalValues.forEach { (setting, value) ->
    runCatchingCancellable { restoreGlobalSetting(device.connection, setting, value) }
      .onFailure { logger.warning("Failed to restore global setting %s on %s: %s", setting, device.id, it) }
  }
