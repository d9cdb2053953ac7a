package com.android.tools.profiler.tasks.system

/**
 * Removes the `gpu_debug_layers` global setting from the device.
 */
suspend fun PerfettoRecordingHelper.deleteGpuDebugLayersSetting() {
  // The key must match the one setGpuDebugLayersSetting writes.
  deviceConnection.deleteGlobalSetting("gpu_debug_layers")
}
