package com.android.tools.profiler.tasks.system

/**
 * Queued before the write, so the delete is registered even if setGlobalSetting throws.
 */
suspend fun PerfettoRecordingHelper.setGpuDebugLayersSetting() {
  cleanupTasks.add { deleteGpuDebugLayersSetting() }
  deviceConnection.setGlobalSetting("enable_gpu_debug_layers", "1")
}
