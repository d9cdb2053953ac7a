package com.android.tools.profiler.tasks.system

import perfetto.protos.GpuCounterDescriptorOuterClass

/**
 * Captures which data sources are available on the current device.
 *
 * @param gpuCounterDescriptor The device's `gpu_counter_descriptor`, or null if the device
 *   exposes no GPU counters. The descriptor carries the per-counter specs.
 * @param hasRenderStage True if the device has render stage data.
 * @param hasGpuMemTotal True if the device emitted `gpu_mem_total` data.
 * @param hasFrameLifecycle True if the device has frame lifecycle data.
 * @param hasSysStatsThermal True if the device emitted SysStats thermal data.
 */
data class PerfettoCapabilities(
  val gpuCounterDescriptor: GpuCounterDescriptorOuterClass.GpuCounterDescriptor? = null,
  val hasRenderStage: Boolean = false,
  val hasGpuMemTotal: Boolean = false,
  val hasFrameLifecycle: Boolean = false,
  val hasSysStatsThermal: Boolean = false,
) {
  /**
   * Reports counter counts instead of the full descriptor. A null descriptor shows 0 counters and
   * 0 defaults.
   */
  override fun toString(): String {
    val gpuCounters = gpuCounterDescriptor?.specsList
    val gpuCounterCount = gpuCounters?.size ?: 0
    // Counts only specs flagged selectByDefault, so it never exceeds gpuCounterCount.
    val defaultGpuCounterCount = gpuCounters?.count { it.selectByDefault } ?: 0
    return buildString {
      appendLine("PerfettoCapabilities:")
      appendLine("gpuCounterDescriptor: $gpuCounterCount GPU counters are available ($defaultGpuCounterCount are suggested to be selected by default)")
      // The last line uses append, so the string has no trailing newline.
      append("hasRenderStage=$hasRenderStage, hasGpuMemTotal=$hasGpuMemTotal, hasFrameLifecycle=$hasFrameLifecycle, hasSysStatsThermal=$hasSysStatsThermal")
    }
  }
}
