package com.android.tools.profiler.tasks.system

/**
 * Queued before the write, so the delete is registered even if setGlobalSetting throws.
 */
suspend fun PerfettoRecordingHelper.setGpuDebugLayersSetting() {
  cleanupTasks.add { deleteEnableGpuDebugLayersSetting() }
  deviceConnection.setGlobalSetting("enable_gpu_debug_layers", "1")
}

/**
 * Sets the `gpu_debug_layers` global setting to the value built by
 * [vulkanLayersProperty] and registers a cleanup task that removes it again.
 */
suspend fun PerfettoRecordingHelper.setGpuDebugLayersSetting(vulkanLayerOptions: SystemProfilerCaptureOptions.PerfettoOptions.VulkanLayerOptions) {
  // Queued first, so it stays registered even if building the value or writing throws.
  cleanupTasks += { deleteGpuDebugLayersSetting() }
  val propValue = vulkanLayersProperty(vulkanLayerOptions)
  deviceConnection.setGlobalSetting("gpu_debug_layers", propValue)
}
