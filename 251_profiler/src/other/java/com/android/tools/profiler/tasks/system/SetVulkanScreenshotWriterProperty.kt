package com.android.tools.profiler.tasks.system

/**
 * Sets the `debug.vulkan.screenshot.writer` property to `PERFETTO` and
 * registers a cleanup task that clears it again.
 */
suspend fun PerfettoRecordingHelper.setVulkanScreenshotWriterProperty() {
  // Queued before the set call, so a failed set is still cleared.
  cleanupTasks += { clearVulkanScreenshotWriterProperty() }
  deviceConnection.setProperty("debug.vulkan.screenshot.writer", "PERFETTO")
}
