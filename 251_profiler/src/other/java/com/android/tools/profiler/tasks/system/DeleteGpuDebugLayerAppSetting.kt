package com.android.tools.profiler.tasks.system

/**
 * Removes the `gpu_debug_layer_app` global setting from the device.
 */
suspend fun PerfettoRecordingHelper.deleteGpuDebugLayerAppSetting() {
  // The key must match the one setGpuDebugLayerAppSetting writes.
  deviceConnection.deleteGlobalSetting("gpu_debug_layer_app")
}
