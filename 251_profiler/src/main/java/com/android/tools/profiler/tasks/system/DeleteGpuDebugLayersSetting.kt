package com.android.tools.profiler.tasks.system

/**
 * Undo for setGpuDebugLayersSetting; removes the global setting instead of writing "0".
 */
suspend fun PerfettoRecordingHelper.deleteGpuDebugLayersSetting() {
  deviceConnection.deleteGlobalSetting("enable_gpu_debug_layers")
}
