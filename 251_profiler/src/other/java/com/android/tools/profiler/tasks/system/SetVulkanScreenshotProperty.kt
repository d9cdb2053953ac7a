/*
 * Sets the Vulkan screenshot property to "PPM", queuing its clear in cleanupTasks before the set
 * call.
 */
package com.android.tools.profiler.tasks.system

suspend fun PerfettoRecordingHelper.setVulkanScreenshotProperty() {
  cleanupTasks.add { clearVulkanScreenshotProperty() }
  deviceConnection.setProperty("debug.vulkan.screenshot.ext", "PPM")
}
