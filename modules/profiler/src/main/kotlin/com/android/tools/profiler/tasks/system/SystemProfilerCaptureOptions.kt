package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.core.CaptureOptions
import com.android.tools.profiler.core.LaunchTarget
import perfetto.protos.TraceConfigOuterClass.TraceConfig

/** A system trace: the Perfetto config to record, the app to launch (if any), the output's name. */
data class SystemProfilerCaptureOptions(
  val perfettoOptions: PerfettoOptions,
  val outputFilePrefix: String,
  val launchTarget: LaunchTarget? = null,
) : CaptureOptions {
  data class PerfettoOptions(
    val traceConfig: TraceConfig,
    val vulkanLayerOptions: VulkanLayerOptions = VulkanLayerOptions(),
  ) {
    /** Vulkan layers to enable in the launched app. */
    data class VulkanLayerOptions(
      val vulkanCpuTimingEnabled: Boolean = false,
      val vulkanDebugNamesEnabled: Boolean = false,
      val vulkanDeviceMemoryReportEnabled: Boolean = false,
      val vulkanScreenshotOptions: VulkanScreenshotOptions? = null,
      val vulkanLayerProviderPackageName: String? = null,
    ) {
      val anyEnabled: Boolean
        get() = vulkanCpuTimingEnabled || vulkanDebugNamesEnabled || vulkanDeviceMemoryReportEnabled || vulkanScreenshotOptions != null
    }

    /** Which frames the screenshot layer saves (the debug.vulkan.screenshot.frames value). */
    data class VulkanScreenshotOptions(val frames: String)
  }
}
