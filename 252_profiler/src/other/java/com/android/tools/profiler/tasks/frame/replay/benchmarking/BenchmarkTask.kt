/*
 * Builds the replay tasks that shape the Perfetto trace for a GPU benchmark replay.
 * getTasksForReplayKind always returns a frame, ftrace and track-event config task plus a
 * render-stages task, then may append one GPU counter task picked by the replay kind. Each task
 * adds its data sources through onConfigPerfetto on one shared TraceConfig builder, so the tasks
 * add to a single config. The counter tasks read the device's Perfetto capabilities while
 * configuring, and RenderStages also changes device global settings in setupDevice.
 */
package com.android.tools.profiler.tasks.frame.replay.benchmarking

import com.android.tools.profiler.deviceconnection.addToGlobalSetting
import com.android.tools.profiler.tasks.frame.replay.ReplayDevice
import com.android.tools.profiler.tasks.frame.replay.ReplayTask
import perfetto.protos.TraceConfigOuterClass
import perfetto.protos.TrackEventConfigOuterClass

public interface BenchmarkTask : ReplayTask {

  /**
   * No-op by default; tasks override it to append buffers or data sources to the builder they are
   * given.
   */
  public fun onConfigPerfetto(device: ReplayDevice, perfettoConfig: TraceConfigOuterClass.TraceConfig.Builder) {}

  /**
   * No-op by default and suspendable; none of the tasks below override it.
   */
  public suspend fun onPerfettoStarted(device: ReplayDevice) {}

  public companion object {

    /**
     * The two timing kinds get only the two default tasks, and the other kinds get three. Counter
     * periods are in nanoseconds, so 100000 is 100 µs and 2000000 is 2 ms.
     */
    public fun getTasksForReplayKind(kind: BenchmarkReplayKind): List<BenchmarkTask> {
      // default
      val tasks: MutableList<BenchmarkTask> = mutableListOf(
        PerfettoGpuFrameBenchmarkConfig(),
        RenderStages()
      )

      // add counters for specific cases
      when (kind) {
        BenchmarkReplayKind.BenchmarkTimeline, BenchmarkReplayKind.BenchmarkTimelineSequential -> {
          // default GPU counters with 100us period
          tasks.add(DefaultGpuCounters(100000))
        }
        BenchmarkReplayKind.BenchmarkFrameGpuCounters -> {
          // we record 500 GPU counters with 2ms period
          tasks.add(GpuCounters(500, 2000000))
        }
        BenchmarkReplayKind.BenchmarkRenderPassGpuCounters -> {
          // we record 500 GPU counters with 100us period
          tasks.add(GpuCounters(500, 100000))
        }
        BenchmarkReplayKind.BenchmarkFrameTiming -> {
          // nothing to add
        }
        BenchmarkReplayKind.BenchmarkRenderPassTiming -> {
          // nothing to add
        }
      }

      return tasks
    }

    private class PerfettoGpuFrameBenchmarkConfig : BenchmarkTask {
      override val name: String = "PerfettoConfig"
      override fun onConfigPerfetto(device: ReplayDevice, perfettoConfig: TraceConfigOuterClass.TraceConfig.Builder) {
        // The trace is written straight to a file and flushed every 60000 ms, that is every
        // minute.
        perfettoConfig.writeIntoFile = true
        perfettoConfig.flushPeriodMs = 60000

        val buffer = perfettoConfig.addBuffersBuilder()
        buffer.sizeKb = 512 * 1024 /* 512 mb*/
        // With a ring buffer, once the 512 MB fill up the oldest data is overwritten and tracing
        // keeps going.
        buffer.fillPolicy = TraceConfigOuterClass.TraceConfig.BufferConfig.FillPolicy.RING_BUFFER

        perfettoConfig.addDataSourcesBuilder().configBuilder.name = "android.surfaceflinger.frame"

        val ftraceConfig = perfettoConfig.addDataSourcesBuilder().configBuilder
          .setName("linux.ftrace")
          .ftraceConfigBuilder
        // Records GPU frequency events and atrace from every app, and stores scheduler events in
        // the compact encoding.
        ftraceConfig.addFtraceEvents("power/gpu_frequency")
        ftraceConfig.addAtraceApps("*")
        ftraceConfig.compactSchedBuilder.setEnabled(true)

        // Turns off every track-event category except VulkanDebugMarker.
        perfettoConfig.addDataSourcesBuilder().configBuilder
          .setName("track_event")
          .setTrackEventConfig(
            TrackEventConfigOuterClass.TrackEventConfig.newBuilder()
              .addDisabledCategories("*")
              .addEnabledCategories("VulkanDebugMarker")
          )
      }

      override fun toString(): String = name
    }

    private class RenderStages : BenchmarkTask {
      override val name: String = "RenderStages"
      override fun onConfigPerfetto(device: ReplayDevice, perfettoConfig: TraceConfigOuterClass.TraceConfig.Builder) {
        perfettoConfig.addDataSourcesBuilder().configBuilder.name = "gpu.renderstages"
      }
      override suspend fun setupDevice(device: ReplayDevice) {
        val layerApp = device.connection.getProperty("graphics.gpu.profiler.vulkan_layer_apk")
        // If the layer APK property is missing or empty, the global settings are left alone and
        // only the data source above is added.
        if (layerApp.isNullOrEmpty()) {
          return
        }

        device.connection.addToGlobalSetting("gpu_debug_layers", "VkRenderStagesProducer")
        device.connection.addToGlobalSetting("gpu_debug_layer_app", layerApp)
      }

      override fun toString(): String = name
    }

    private class GpuCounters(private val countersNumber: Int, private val periodNs: Long) : BenchmarkTask {
      /**
       * Integer division gives whole milliseconds, so a period of 100000 ns shows as "0 ms" and
       * 2000000 ns as "2 ms".
       */
      override val name: String = "GpuCounters $countersNumber, ${periodNs / 1000000} ms"
      override fun onConfigPerfetto(device: ReplayDevice, perfettoConfig: TraceConfigOuterClass.TraceConfig.Builder) {
        val capabilities = device.requirePerfettoCapabilities()

        val counters = capabilities.gpuCounterDescriptor?.specsList?.map { spec -> spec.counterId }

        // If the device reports no counter descriptor or no specs, no gpu.counters source is
        // added.
        if (counters.isNullOrEmpty()) {
          return
        }

        val gpuCounterConfig = perfettoConfig.addDataSourcesBuilder().configBuilder
          .setName("gpu.counters")
          .gpuCounterConfigBuilder
        gpuCounterConfig.counterPeriodNs = periodNs
        // Keeps the first countersNumber ids in descriptor order. If only 120 are available
        // against a limit of 500, all 120 are used.
        gpuCounterConfig.addAllCounterIds(counters.take(countersNumber))
      }

      override fun toString(): String = name
    }

    private class DefaultGpuCounters(private val periodNs: Long) : BenchmarkTask {
      override val name: String = "DefaultGpuCounters, ${periodNs / 1000000} ms"
      override fun onConfigPerfetto(device: ReplayDevice, perfettoConfig: TraceConfigOuterClass.TraceConfig.Builder) {
        val capabilities = device.requirePerfettoCapabilities()

        // Unlike GpuCounters, this uses only the counters the device marks selectByDefault, with
        // no cap on their number.
        val counters = capabilities.gpuCounterDescriptor?.specsList?.filter {
          spec -> spec.selectByDefault
        }?.map {
          spec -> spec.counterId
        }

        if (counters.isNullOrEmpty()) {
          return
        }

        val gpuCounterConfig = perfettoConfig.addDataSourcesBuilder().configBuilder
          .setName("gpu.counters")
          .gpuCounterConfigBuilder
        gpuCounterConfig.counterPeriodNs = periodNs
        gpuCounterConfig.addAllCounterIds(counters)
      }

      override fun toString(): String = name
    }
  }
}
