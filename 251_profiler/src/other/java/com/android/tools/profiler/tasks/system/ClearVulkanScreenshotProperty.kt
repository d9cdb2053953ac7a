/*
 * Removes the Vulkan screenshot property from the device, undoing setVulkanScreenshotProperty.
 */
package com.android.tools.profiler.tasks.system

suspend fun PerfettoRecordingHelper.clearVulkanScreenshotProperty() {
  deviceConnection.clearProperty("debug.vulkan.screenshot.ext")
}
