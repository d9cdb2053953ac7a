/*
 * Builds Perfetto trace configs for system traces and Java heap dumps, and reads a few settings
 * back from finished configs. createTraceConfig creates a private one-shot builder that starts
 * from a copy of DEFAULT_TRACE_CONFIG. It then applies the end trigger, an optional producer
 * restriction and the CPU, GPU and thermal option groups. Some option handlers append data sources
 * straight to the proto builder. Others only collect ftrace events, atrace categories and flags in
 * shared fields, which addDataSources turns into data sources after every group has run. The heap
 * dump config is built separately, without the default config.
 */
package com.android.tools.profiler.tasks.system

import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.core.CaptureOptions
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import org.jetbrains.annotations.VisibleForTesting
import perfetto.protos.AndroidPowerConfigOuterClass.AndroidPowerConfig
import perfetto.protos.DataSourceConfigOuterClass.DataSourceConfig
import perfetto.protos.FtraceConfigOuterClass.FtraceConfig
import perfetto.protos.GpuCounterConfigOuterClass.GpuCounterConfig
import perfetto.protos.GpuCounterDescriptorOuterClass.GpuCounterDescriptor
import perfetto.protos.JavaHprofConfigOuterClass.JavaHprofConfig
import perfetto.protos.ProcessStatsConfigOuterClass.ProcessStatsConfig
import perfetto.protos.SysStatsConfigOuterClass.SysStatsConfig
import perfetto.protos.TraceConfigOuterClass.TraceConfig
import perfetto.protos.TraceConfigOuterClass.TraceConfig.IncrementalStateConfig
import perfetto.protos.TrackEventConfigOuterClass.TrackEventConfig

/**
 * Utility class to create a perfetto trace config based on the provided parameters.
 */
class PerfettoConfig {

  companion object {
    /**
     * Returns a perfetto trace config for a regular (i.e. not heap dump) trace.
     *
     * @param sdkVersion Android sdk version of the target device.
     * @param endTrigger Trigger for ending the trace capture. See CaptureOptions.
     * @param targetPackageName A target package name of a profileable application.
     * @param options Options to customize the trace config.
     * @param perfettoCapabilities Capabilities of the system perfetto instance.
     */
    fun createTraceConfig(
      sdkVersion: AndroidApiLevel,
      endTrigger: CaptureOptions.EndTrigger,
      targetPackageName: String? = null,
      options: Options,
      perfettoCapabilities: PerfettoCapabilities? = null,
    ): TraceConfig = PerfettoConfigBuilder(sdkVersion, endTrigger, targetPackageName, options, perfettoCapabilities).build()

    /**
     * Returns a perfetto trace config to capture java heap dump for the given process.
     *
     * @param processName The name of the process on the device.
     * @param pid The ID of the process on the device.
     * @param dataSourceStopTimeout The timeout for stopping the data sources.
     *
     * Exactly one of {@code processName} and {@code pid} must be non-null.
     */
    fun createJavaHeapDumpTraceConfig(
      processName: String?,
      pid: Int?,
      dataSourceStopTimeout: java.time.Duration,
    ): TraceConfig {
      // Exactly one selector must be given: both null or both set throws IllegalArgumentException
      // before anything is built.
      require((processName == null) != (pid == null)) { "Exactly one of processName and pid must be set" }

      // Only the non-null selector is added, so the hprof source targets the process either by
      // command line or by pid, never both.
      val javaHprofConfigBuilder = JavaHprofConfig.newBuilder().apply {
        if (processName != null) {
          addProcessCmdline(processName)
        }
        if (pid != null) {
          addPid(pid)
        }
      }
      return TraceConfig.newBuilder()
        .apply {
          // One 256 MB buffer that stops taking data once full instead of overwriting what it
          // already holds; both sources below have no targetBuffer and so write into this buffer
          // 0.
          addBuffersBuilder().apply {
            setSizeKb(HEAP_DUMP_BUFFER_SIZE_KB)
            setFillPolicy(TraceConfig.BufferConfig.FillPolicy.DISCARD)
          }
          addDataSourcesBuilder().apply {
            config = DataSourceConfig.newBuilder().apply {
              name = "android.java_hprof"
              javaHprofConfig = javaHprofConfigBuilder.build()
            }.build()
          }
          addDataSourcesBuilder().apply {
            config = DataSourceConfig.newBuilder().apply {
              name = "android.packages_list"
            }.build()
          }
          // Need to convert as TraceConfig takes in an int value for the timeout.
          dataSourceStopTimeoutMs = dataSourceStopTimeout.toMillis().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
          // The heap dump trace runs for a fixed 2000 ms, whatever dataSourceStopTimeout is.
          durationMs = HEAP_DUMP_DURATION_MS
        }
        .build()
    }

    /**
     * Return true if the given trace config enables gpu counter data source
     */
    fun isGpuCountersEnabled(config: TraceConfig): Boolean {
      // Matches only on the data source name; the counter ids inside the source are not checked.
      return config.dataSourcesList.any { it.config.name == "gpu.counters" }
    }

    /**
     * Return true if the given trace config enables thermal monitoring
     */
    fun isThermalMonitoringEnabled(config: TraceConfig): Boolean {
      // In the configs built here, only addPowerManagerInterventionsConfig adds a track_event
      // source with the Thermals category, so device thermal status alone does not make this true.
      return config.dataSourcesList.any {
        it.config.name == "track_event" && it.config.trackEventConfig.enabledCategoriesList.contains(THERMAL_TRACK_EVENT_CATEGORY)
      }
    }

    /**
     * Return the maximum duration of the trace if the trace was initiated using a timed duration.
     */
    fun duration(config: TraceConfig): java.time.Duration? {
      // The 30-minute default doubles as a "no timed end" marker: durationMs 10000 returns 10 s,
      // while 1800000 returns null, even when a caller asked for exactly 30 minutes.
      val d = config.durationMs.toDuration(DurationUnit.MILLISECONDS)
      return if (d != DEFAULT_TRACE_DURATION) d.toJavaDuration() else null
    }

    /**
     * 256 * 1024 KB = 262144 KB, i.e. 256 MB.
     */
    private const val HEAP_DUMP_BUFFER_SIZE_KB = 256 * 1024
    private const val HEAP_DUMP_DURATION_MS = 2000
    /**
     * Discrete frequency transitions and the frequency both before and after every suspend period.
     */
    @VisibleForTesting
    val POWER_RAILS_FTRACE_EVENTS = setOf(
      "regulator/regulator_set_voltage",
      "regulator/regulator_set_voltage_complete",
      "power/clock_enable",
      "power/clock_disable",
      "power/clock_set_rate",
      "power/suspend_resume",
    )

    /**
     * "power/suspend_resume" also appears in other sets; ftraceEvents is a Set, so merging these
     * sets keeps a single copy.
     */
    @VisibleForTesting
    val CPU_FREQUENCY_AND_IDLE_STATES_FRACE_EVENTS = setOf(
      "power/cpu_frequency",
      "power/cpu_idle",
      "power/suspend_resume",
    )

    /**
     * Added together with the process_stats source and kernel symbol settings by
     * addCpuSchedulingDetailsConfig.
     */
    @VisibleForTesting
    val CPU_SCHEDULING_DETAILS_FTRACE_EVENTS = setOf(
      "sched/sched_process_exit",
      "sched/sched_process_free",
      "task/task_newtask",
      "task/task_rename",
      "sched/sched_switch",
      "power/suspend_resume",
      "sched/sched_blocked_reason",
      "sched/sched_wakeup",
      "sched/sched_wakeup_new",
      "sched/sched_waking",
    )

    /**
     * Raw syscall entry and exit events, added only when sysCallsEnabled is set.
     */
    @VisibleForTesting
    val CPU_SYSCALLS_FTRACE_EVENTS = setOf(
      "raw_syscalls/sys_enter",
      "raw_syscalls/sys_exit",
    )

    /**
     * These go to atraceCategories, not ftraceEvents, and end up in the atrace categories of the
     * single linux.ftrace source.
     */
    @VisibleForTesting
    val CPU_THREAD_SLICES_ATRACE_CATEGORIES = setOf(
      "am",
      "audio",
      "gfx",
      "hal",
      "input",
      "pm",
      "power",
      "res",
      "rs",
      "sm",
      "video",
      "view",
      "wm",
    )

    /**
     * Each of these single-event sets is merged into ftraceEvents by its matching GPU option.
     */
    @VisibleForTesting
    val GPU_FREQUENCY_FTRACE_EVENTS = setOf("power/gpu_frequency")
    @VisibleForTesting
    val GPU_MEMORY_FTRACE_EVENTS = setOf("gpu_mem/gpu_mem_total")
    @VisibleForTesting
    val GPU_WORK_PERIOD_FTRACE_EVENTS = setOf("power/gpu_work_period")

    /**
     * Added whenever device thermal status is enabled, even if sys_stats thermal polling is
     * unavailable.
     */
    @VisibleForTesting
    val THERMAL_FTRACE_EVENTS = setOf("thermal/thermal_temperature", "thermal/cdev_update")

    /**
     * "power" overlaps with the thread slice categories; the shared Set keeps it once.
     */
    @VisibleForTesting
    val THERMAL_ATRACE_CATEGORIES = setOf("thermal", "power")

    /**
     * Becomes thermalPeriodMs = 500 in sys_stats.
     */
    private val THERMAL_POLL_INTERVAL = 500.milliseconds

    /**
     * Becomes counterPeriodNs = 1,000,000.
     */
    private val GPU_COUNTER_PERIOD = 1.milliseconds

    /**
     * Shared by addPowerManagerInterventionsConfig, which writes the category, and
     * isThermalMonitoringEnabled, which looks for it.
     */
    @VisibleForTesting
    const val THERMAL_TRACK_EVENT_CATEGORY = "Thermals"

    /**
     * Kept as a builder and turned into a message with build() where it is used; it collects power
     * rails and polls the three battery counters every 250 ms.
     */
    private val POWER_RAILS_DATA_SOURCE_CONFIG: DataSourceConfig.Builder = DataSourceConfig.newBuilder().apply {
      name = "android.power"
      androidPowerConfig = AndroidPowerConfig.newBuilder().apply {
        collectPowerRails = true
        batteryPollMs = 250
        addAllBatteryCounters(
          listOf(
            AndroidPowerConfig.BatteryCounters.BATTERY_COUNTER_CAPACITY_PERCENT,
            AndroidPowerConfig.BatteryCounters.BATTERY_COUNTER_CHARGE,
            AndroidPowerConfig.BatteryCounters.BATTERY_COUNTER_CURRENT))
      }.build()
    }

    /**
     * 30 minutes = 1,800,000 ms, which fits in the Int field of TraceConfig.
     */
    private val DEFAULT_TRACE_DURATION = 30.minutes

    /**
     * Companion properties initialize top to bottom, so POWER_RAILS_DATA_SOURCE_CONFIG and
     * DEFAULT_TRACE_DURATION must stay above this one, which reads them.
     */
    private val DEFAULT_TRACE_CONFIG: TraceConfig = TraceConfig.newBuilder().apply {
      // Buffer 0 receives every source that sets no targetBuffer, including all sources the option
      // handlers add; as a ring buffer it overwrites its oldest data when full.
      addBuffersBuilder().apply {
        sizeKb = 128 * 1024 // 128 MB
        fillPolicy = TraceConfig.BufferConfig.FillPolicy.RING_BUFFER
      }

      // Buffer 1 holds only the package list and system info, so that small data is not
      // overwritten when buffer 0 wraps.
      addBuffersBuilder().apply {
        sizeKb = 4 * 1024 // 4 MB
        fillPolicy = TraceConfig.BufferConfig.FillPolicy.RING_BUFFER
      }

      // Ensure incremental state gets cleared periodically.
      incrementalStateConfig = IncrementalStateConfig.newBuilder().apply {
        // Incremental state is cleared every 1000 ms.
        clearPeriodMs = 1000
      }.build()

      addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "android.packages_list"
          targetBuffer = 1
        }.build()
      }

      addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "linux.system_info"
          targetBuffer = 1
        }.build()
      }

      // Records only the listed Vulkan categories; the "*" disable below shuts off every other
      // category for this source.
      addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "track_event"
          trackEventConfig = TrackEventConfig.newBuilder().apply {
            // Vulkan categories
            addEnabledCategories("VulkanDebugMarker")
            addEnabledCategories("VulkanCPUTiming/VkInstance")
            addEnabledCategories("VulkanCPUTiming/VkPhysicalDevice")
            addEnabledCategories("VulkanCPUTiming/VkDevice")
            addEnabledCategories("VulkanCPUTiming/VkQueue")
            addEnabledCategories("VulkanScreenshots")
            addEnabledCategories("VulkanDeviceMemoryReport")
            addDisabledCategories("*")
          }.build()
        }.build()
      }

      // GPU Render Stage events
      addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "gpu.renderstages"
        }.build()
      }

      // SurfaceFlinger frame timeline
      addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "android.surfaceflinger.frametimeline"
        }.build()
      }
      // Battery/Power monitor
      addDataSourcesBuilder().apply {
        // Builds a fresh message from the shared power builder.
        config = POWER_RAILS_DATA_SOURCE_CONFIG.build()
      }

      // Used as-is unless an AfterDuration end trigger overrides it.
      durationMs = DEFAULT_TRACE_DURATION.inWholeMilliseconds.toInt()

      // The trace is written to a file, capped at 1,000,000,000 bytes and flushed every 5000 ms.
      writeIntoFile = true
      maxFileSizeBytes = 1000000000L
      flushPeriodMs = 5 * 1000
    }.build()
  }

  /**
   * All work happens during construction: the traceConfig property calls buildTraceConfig. Every
   * property it touches must therefore be declared above traceConfig, and each instance builds
   * exactly one config.
   */
  private class PerfettoConfigBuilder(
    private val sdkVersion: AndroidApiLevel,
    private val endTrigger: CaptureOptions.EndTrigger,
    private val targetPackageName: String?,
    private val options: Options,
    private val perfettoCapabilities: PerfettoCapabilities?,
  ) {
    /**
     * Returns the config computed at construction, so repeated calls return the same object.
     */
    fun build() = traceConfig

    /**
     * Works on a copy, so DEFAULT_TRACE_CONFIG, which every builder shares, stays unchanged.
     */
    private val builder: TraceConfig.Builder = DEFAULT_TRACE_CONFIG.toBuilder()

    // The following fields are used for configure the corresponding data source.
    // When all options are processed we add the corresponding data source to the builder.

    // ftrace
    private val ftraceEvents: MutableSet<String> = POWER_RAILS_FTRACE_EVENTS.toMutableSet()
    /**
     * Starts empty and is filled only by the thread-slice and thermal options.
     */
    private val atraceCategories: MutableSet<String> = mutableSetOf()
    /**
     * Base ftrace settings: 8192 KB buffer, 250 ms drain period, compact sched, atrace for all
     * apps. Events and categories are attached only in addDataSources.
     */
    private val ftraceConfig: FtraceConfig.Builder = FtraceConfig.newBuilder().apply {
      // 8 mb
      bufferSizeKb = 8192
      // 250 ms
      drainPeriodMs = 250
      compactSched = FtraceConfig.CompactSchedConfig.newBuilder().apply {
        enabled = true
      }.build()

      // Enable atrace for all apps.
      addAtraceApps("*")
    }

    // sys stat data source
    private var sysStatsDataSourceEnabled: Boolean = false
    /**
     * Written into the config only if sysStatsDataSourceEnabled is set, either by the CPU
     * frequency option on API 33+ or by thermal status when the capability is present.
     */
    private val sysStatsConfig: SysStatsConfig.Builder = SysStatsConfig.newBuilder()

    // process stat data source
    private var processStatsDataSourceEnabled: Boolean = false
    /**
     * Written only if scheduling details enabled processStatsDataSourceEnabled.
     */
    private val processStatsConfig: ProcessStatsConfig.Builder = ProcessStatsConfig.newBuilder()

    // filament data source for track_event (atrace relevant)
    private var filamentDataSourceEnabled: Boolean = false

    /**
     * Must stay the last property declared, since initializing it runs the whole build.
     */
    private val traceConfig: TraceConfig = buildTraceConfig()

    /**
     * Steps run as end trigger, producer, CPU, GPU, thermal, then addDataSources, so sources added
     * directly by the handlers precede linux.ftrace in the list.
     */
    private fun buildTraceConfig(): TraceConfig {
      // Set the trace duration (default value is 30 minutes, for default trace configuration).
      if (endTrigger is CaptureOptions.EndTrigger.AfterDuration) {
        // Replaces the 30-minute default; for example, a 10 s trigger gives durationMs 10000,
        // which duration() later reports back.
        builder.durationMs = endTrigger.duration.toMillis().toInt()
      }

      // Restrict the producers based on the custom options.
      targetPackageName?.let { packageName ->
        builder.addProducersBuilder().apply {
          // Restricts producers to the target package, with 32 KB pages and 8 MB of shared memory.
          producerName = packageName
          // 32 kb.
          pageSizeKb = 32
          // 8 mb.
          shmSizeKb = 8 * 1024
        }
      }
      // A null option group is skipped entirely; by default, CPU and GPU groups are present and
      // thermal is null.
      options.cpuOptions?.let { processCpuOptions(it) }
      options.gpuOptions?.let { processGpuOptions(it) }
      options.thermalOptions?.let { processThermalOptions(it) }

      // Must run after every process* call, because it reads the event sets and flags those calls
      // fill.
      addDataSources()

      return builder.build()
    }

    private fun addDataSources() {
      // linux.ftrace is always added; even with no options it carries the power-rails ftrace
      // events.
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "linux.ftrace"
          // addAll mutates the field's builder in place, which is fine only because this runs once
          // per instance.
          ftraceConfig = this@PerfettoConfigBuilder.ftraceConfig
            .addAllFtraceEvents(ftraceEvents)
            .addAllAtraceCategories(atraceCategories)
            .build()
        }.build()
      }

      if (sysStatsDataSourceEnabled) {
        builder.addDataSourcesBuilder().apply {
          config = DataSourceConfig.newBuilder().apply {
            name = "linux.sys_stats"
            sysStatsConfig = this@PerfettoConfigBuilder.sysStatsConfig.build()
          }.build()
        }
      }

      if (processStatsDataSourceEnabled) {
        builder.addDataSourcesBuilder().apply {
          config = DataSourceConfig.newBuilder().apply {
            name = "linux.process_stats"
            processStatsConfig = this@PerfettoConfigBuilder.processStatsConfig.build()
          }.build()
        }
      }

      // Filament gets its own track_event source, separate from the default Vulkan one.
      if (filamentDataSourceEnabled) {
        builder.addDataSourcesBuilder().apply {
          config = DataSourceConfig.newBuilder().apply {
            name = "track_event"

            // We need to disable all categories and then enable "filament" one with all associated sub categories enabled.
            trackEventConfig = TrackEventConfig.newBuilder().apply {
              addDisabledCategories("*")
              addEnabledCategories("filament/filament")
              addEnabledCategories("filament/jobsystem")
              addEnabledCategories("filament/gltfio")
            }.build()
          }.build()
        }
      }

      // VulkanScreenshots is added on every build, whatever the options.
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "VulkanScreenshots"
        }.build()
      }
    }

    /**
     * Each flag is checked on its own; handlers that append data sources directly do so in this
     * order.
     */
    private fun processCpuOptions(cpuOptions: Options.CpuOptions) {
      if (cpuOptions.frequencyAndIdleStatesOptions != null) {
        addCpuFrequencyAndIdleStatesConfig(cpuOptions.frequencyAndIdleStatesOptions.pollInterval)
      }
      if (cpuOptions.schedulingDetailsEnabled) {
        addCpuSchedulingDetailsConfig()
      }
      if (cpuOptions.sysCallsEnabled) {
        addCpuSyscallsConfig()
      }
      if (cpuOptions.threadSlicesEnabled) {
        addCpuThreadSlicesConfig()
      }

      if (cpuOptions.filamentDataSourceEnabled) {
        addFilamentDataSource()
      }
      if (cpuOptions.cpuTimingVerboseEnabled) {
        addCpuTimingVerboseConfig()
      }
    }

    /**
     * A separate track_event source for the extra Vulkan CPU timing categories, with all other
     * categories disabled.
     */
    private fun addCpuTimingVerboseConfig() {
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "track_event"
          trackEventConfig = TrackEventConfig.newBuilder().apply {
            addEnabledCategories("VulkanCPUTiming/VkCommandBuffer")
            addEnabledCategories("VulkanCPUTiming/Other")
            addDisabledCategories("*")
          }.build()
        }.build()
      }
    }

    /**
     * The frequency and idle ftrace events are always added. On API 33+ sys_stats also polls
     * cpufreq; for example, the default 250 ms interval gives cpufreqPeriodMs 250.
     */
    private fun addCpuFrequencyAndIdleStatesConfig(pollInterval: java.time.Duration) {
      ftraceEvents += CPU_FREQUENCY_AND_IDLE_STATES_FRACE_EVENTS

      // use sys stats data source for querying cpu frequency counters on API level 33 or later
      if (sdkVersion >= AndroidApiLevel(33)) {
        sysStatsDataSourceEnabled = true
        this.sysStatsConfig.apply {
          cpufreqPeriodMs = pollInterval.toMillis().toInt()
        }
      }
    }

    /**
     * Enables process_stats with a scan of all processes at start, plus kernel symbolization;
     * generic ftrace events are disabled on API 33+.
     */
    private fun addCpuSchedulingDetailsConfig() {
      processStatsDataSourceEnabled = true

      // Symbolize kernel symbols
      ftraceConfig.symbolizeKsyms = true

      if (sdkVersion >= AndroidApiLevel(33)) {
        ftraceConfig.disableGenericEvents = true
      }

      ftraceEvents += CPU_SCHEDULING_DETAILS_FTRACE_EVENTS

      processStatsConfig.scanAllProcessesOnStart = true
    }

    /**
     * Only sets a flag; the source itself is added in addDataSources.
     */
    private fun addFilamentDataSource() {
      filamentDataSourceEnabled = true
    }

    private fun addCpuSyscallsConfig() {
      ftraceEvents += CPU_SYSCALLS_FTRACE_EVENTS
    }

    private fun addCpuThreadSlicesConfig() {
      atraceCategories += CPU_THREAD_SLICES_ATRACE_CATEGORIES
    }

    /**
     * Each thermal flag is applied independently.
     */
    private fun processThermalOptions(thermalOptions: Options.ThermalOptions) {

      if (thermalOptions.deviceThermalStatusEnabled) {
        addDeviceThermalStatusConfig()
      }

      if (thermalOptions.powerManagerInterventionsEnabled) {
        addPowerManagerInterventionsConfig()
      }
    }

    /**
     * A null perfettoCapabilities counts as lacking sys_stats thermal support, so thermal polling
     * is skipped while the ftrace and atrace additions still apply.
     */
    private fun addDeviceThermalStatusConfig() {
      if (perfettoCapabilities?.hasSysStatsThermal == true) {
        sysStatsDataSourceEnabled = true
        sysStatsConfig.thermalPeriodMs = THERMAL_POLL_INTERVAL.inWholeMilliseconds.toInt()
      }

      ftraceEvents += THERMAL_FTRACE_EVENTS
      atraceCategories += THERMAL_ATRACE_CATEGORIES
    }

    /**
     * The track_event source that isThermalMonitoringEnabled detects.
     */
    private fun addPowerManagerInterventionsConfig() {
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "track_event"
          trackEventConfig = TrackEventConfig.newBuilder().apply {
            addEnabledCategories(THERMAL_TRACK_EVENT_CATEGORY)
            addDisabledCategories("*")
          }.build()
        }.build()
      }
    }

    /**
     * Counters are passed only when gpuCountersEnabled is set; GpuOptions already rejects counters
     * without it.
     */
    private fun processGpuOptions(gpuOptions: Options.GpuOptions) {
      if (gpuOptions.frequencyEnabled) {
        addGpuFrequencyConfig()
      }
      if (gpuOptions.memoryEnabled) {
        addGpuMemoryConfig()
      }
      if (gpuOptions.workPeriodEnabled) {
        addGpuWorkPeriodConfig()
      }
      if (gpuOptions.frameLifecycleEnabled) {
        addGpuFrameLifecycle()
      }
      if (gpuOptions.gpuCountersEnabled) {
        addGpuCountersConfig(gpuOptions.counters)
      }
    }

    private fun addGpuFrequencyConfig() {
      ftraceEvents += GPU_FREQUENCY_FTRACE_EVENTS
    }

    /**
     * Adds both the ftrace event and a separate android.gpu.memory source.
     */
    private fun addGpuMemoryConfig() {
      ftraceEvents += GPU_MEMORY_FTRACE_EVENTS

      // Need "android.gpu.memory" for global gpu memory tracking
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "android.gpu.memory"
        }.build()
      }
    }

    /**
     * Adds the SurfaceFlinger frame source; the frame timeline source is already in the default
     * config.
     */
    private fun addGpuFrameLifecycle() {
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "android.surfaceflinger.frame"
        }.build()
      }
    }

    private fun addGpuWorkPeriodConfig() {
      ftraceEvents += GPU_WORK_PERIOD_FTRACE_EVENTS
    }

    /**
     * Only counter ids are taken from the specs; an empty list still adds a gpu.counters source
     * with no ids, which isGpuCountersEnabled reports as enabled.
     */
    private fun addGpuCountersConfig(counters: List<GpuCounterDescriptor.GpuCounterSpec>) {
      builder.addDataSourcesBuilder().apply {
        config = DataSourceConfig.newBuilder().apply {
          name = "gpu.counters"
          gpuCounterConfig = GpuCounterConfig.newBuilder().apply {
            counterPeriodNs = GPU_COUNTER_PERIOD.inWholeNanoseconds
            addAllCounterIds(counters.map { it.counterId })
          }.build()
        }.build()
      }
    }
  }

  // region Options
  data class Options(
    val cpuOptions: CpuOptions? = CpuOptions(),
    val gpuOptions: GpuOptions? = GpuOptions(),
    val thermalOptions: ThermalOptions? = null,
  ) {

    /**
     * By default, frequency and idle states poll every 250 ms and scheduling details and thread
     * slices are on; syscalls, filament and verbose timing are off.
     */
    data class CpuOptions(
      val frequencyAndIdleStatesOptions: FrequencyAndIdleStatesOptions? = FrequencyAndIdleStatesOptions(),
      val schedulingDetailsEnabled: Boolean = true,
      val sysCallsEnabled: Boolean = false,
      val threadSlicesEnabled: Boolean = true,
      val filamentDataSourceEnabled: Boolean = false,
      val cpuTimingVerboseEnabled: Boolean = false,
    ) {
      /**
       * Used as the sys_stats cpufreq period on API 33+; it is ignored below that level.
       */
      data class FrequencyAndIdleStatesOptions(val pollInterval: java.time.Duration = java.time.Duration.ofMillis(250))
    }

    /**
     * Every GPU option is on by default, with an empty counter list.
     */
    data class GpuOptions(
      val frequencyEnabled: Boolean = true,
      val memoryEnabled: Boolean = true,
      val workPeriodEnabled: Boolean = true,
      val frameLifecycleEnabled: Boolean = true,
      val gpuCountersEnabled: Boolean = true,
      val counters: List<GpuCounterDescriptor.GpuCounterSpec> = emptyList(),
    ) {
      /**
       * Construction throws IllegalStateException if counters are given while gpuCountersEnabled
       * is false, for example one counter with the flag off.
       */
      init {
        // counters are only relevant when the gpu counters are enabled
        check(gpuCountersEnabled || counters.isEmpty())
      }
    }

    /* Thermal data sources */
    data class ThermalOptions(
      val deviceThermalStatusEnabled: Boolean = true,
      val powerManagerInterventionsEnabled: Boolean = true,
    )
  }
  // endregion
}
