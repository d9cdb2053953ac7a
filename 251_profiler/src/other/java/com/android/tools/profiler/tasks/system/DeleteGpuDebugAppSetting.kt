package com.android.tools.profiler.tasks.system

/**
 * Removes the `gpu_debug_app` global setting from the device.
 */
suspend fun PerfettoRecordingHelper.deleteGpuDebugAppSetting() {
  // The key must match the one setGpuDebugAppSetting writes.
  deviceConnection.deleteGlobalSetting("gpu_debug_app")
}
