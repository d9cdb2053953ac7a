/*
 * Prepares the device for a Perfetto system trace by launching each set-up step as a concurrent
 * child coroutine, so coroutineScope returns only after all of them finish and a failure in one
 * cancels the rest and is rethrown. Vulkan and screenshot steps run only when layers are enabled,
 * and GPU counters depend on the trace config.
 */
package com.android.tools.profiler.tasks.system

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Launches the device set-up calls concurrently and returns once all of them have completed.
internal suspend fun PerfettoRecordingHelper.setUpRecordingEnvironment(options: SystemProfilerCaptureOptions) {
  coroutineScope {
    // Vulkan layers need a launch target; check for it before starting any IO.
    val vulkanLaunchTarget =
      options.perfettoOptions.vulkanLayerOptions.takeIf { it.anyEnabled }?.let {
        // Throws before any coroutine is launched, so a missing launch target leaves the device
        // untouched.
        requireNotNull(launchTarget) { "Vulkan layers require a new application launch." }
      }

    launch { setUpDeviceProperties() }
    if (vulkanLaunchTarget != null) {
      val vulkanLayerOptions = options.perfettoOptions.vulkanLayerOptions
      launch { restartTargetProcessIfRunning() }
      launch { setUpDebugApp(vulkanLaunchTarget) }
      launch { setUpLayers(vulkanLayerOptions) }
      // The layer provider is set up only when a provider package name is given.
      vulkanLayerOptions.vulkanLayerProviderPackageName?.let { launch { setUpLayerProvider(vulkanLayerOptions) } }
      val vulkanScreenshotOptions = vulkanLayerOptions.vulkanScreenshotOptions
      if (vulkanScreenshotOptions != null) {
        launch { enableVulkanScreenshotSetPrerot(previousState) }
        launch {
          // The cleanup is queued before the property is set, so it is registered even if the set
          // call fails; a samplingRate of 5 gives "0-0-5".
          cleanupTasks.add { deviceConnection.clearProperty("debug.vulkan.screenshot.frames") }
          deviceConnection.setProperty("debug.vulkan.screenshot.frames", "0-0-${vulkanScreenshotOptions.samplingRate}")
        }
        launch {
          cleanupTasks.add { deviceConnection.clearProperty("debug.vulkan.screenshot.scale") }
          deviceConnection.setProperty("debug.vulkan.screenshot.scale", "10")
        }
        launch {
          cleanupTasks.add { deviceConnection.clearProperty("debug.vulkan.screenshot.prerot") }
          // Pre-rotate the captured screenshots
          deviceConnection.setProperty("debug.vulkan.screenshot.prerot", "1")
        }
        launch { setUpRenderStages() }
      }
    }

    // Checked apart from the Vulkan branch, so GPU counters can be enabled without any Vulkan
    // layers.
    if (PerfettoConfig.isGpuCountersEnabled(options.perfettoOptions.traceConfig)) {
      launch { ensureGpuCountersEnabled(previousState) }
    }
  }
}
