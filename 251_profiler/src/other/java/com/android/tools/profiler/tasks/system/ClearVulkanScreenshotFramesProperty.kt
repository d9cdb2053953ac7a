/*
 * Resets the screenshot frames property by calling clearProperty on the helper's device
 * connection.
 */
package com.android.tools.profiler.tasks.system

/**
 * Clears the `debug.vulkan.screenshot.frames` property.
 */
suspend fun PerfettoRecordingHelper.clearVulkanScreenshotFramesProperty() {
  deviceConnection.clearProperty("debug.vulkan.screenshot.frames")
}
