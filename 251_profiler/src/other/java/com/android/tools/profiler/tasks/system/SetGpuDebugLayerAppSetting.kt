package com.android.tools.profiler.tasks.system

/**
 * Sets the `gpu_debug_layer_app` global setting to the package name of the
 * Vulkan layer provider and registers a cleanup task that removes it again.
 */
suspend fun PerfettoRecordingHelper.setGpuDebugLayerAppSetting(vulkanLayerOptions: SystemProfilerCaptureOptions.PerfettoOptions.VulkanLayerOptions) {
  // Queued before the write, so the setting is removed even when the write itself fails.
  cleanupTasks += { deleteGpuDebugLayerAppSetting() }
  val propValue = vulkanLayerOptions.vulkanLayerProviderPackageName
  deviceConnection.setGlobalSetting("gpu_debug_layer_app", propValue)
}
