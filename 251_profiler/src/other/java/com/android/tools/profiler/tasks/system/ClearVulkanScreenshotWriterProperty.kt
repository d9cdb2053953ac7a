/*
 * Undoes setVulkanScreenshotWriterProperty, which registers this clear as a cleanup task before
 * writing PERFETTO.
 */
package com.android.tools.profiler.tasks.system

/**
 * Clears the `debug.vulkan.screenshot.writer` property.
 */
suspend fun PerfettoRecordingHelper.clearVulkanScreenshotWriterProperty() {
  deviceConnection.clearProperty("debug.vulkan.screenshot.writer")
}
