package com.android.tools.profiler.tasks.system

/**
 * Undo for setGpuDebugLayersSetting; removes the global setting instead of writing "0".
 */
suspend fun PerfettoRecordingHelper.deleteEnableGpuDebugLayersSetting() {
  deviceConnection.deleteGlobalSetting("enable_gpu_debug_layers")
}

/**
 * Removes the `gpu_debug_layers` global setting from the device.
 */
suspend fun PerfettoRecordingHelper.deleteGpuDebugLayersSetting() {
  // The key must match the one setGpuDebugLayersSetting writes.
  deviceConnection.deleteGlobalSetting("gpu_debug_layers")
}
