/*
 * Checks that PerfettoConfig turns an API level, an end trigger, an app name, options and device
 * capabilities into a TraceConfig, and reads the duration and enabled features back out of it. It
 * also checks that the heap dump config accepts only one kind of target.
 */
package com.android.tools.profiler

import com.android.sdklib.AndroidApiLevel
import com.android.tools.profiler.core.CaptureOptions
import com.android.tools.profiler.tasks.system.PerfettoCapabilities
import com.android.tools.profiler.tasks.system.PerfettoConfig
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import perfetto.protos.TraceConfigOuterClass.TraceConfig

class PerfettoConfigTest {
  /**
   * Collects the config of every data source with the given name, so a test can assert a source is
   * absent (empty list) or present exactly once (single).
   */
  private fun TraceConfig.source(name: String) = dataSourcesList.map { it.config }.filter { it.name == name }

  @Test
  fun `the trace config follows the capture options`() {
    // API 33, a 5-second end, an app name, thermal options and a device reporting sys-stats
    // thermal support should give the duration, the app as producer, both sys-stats periods, the
    // scheduling ftrace events, the thermal atrace categories and GPU counters.
    val full = PerfettoConfig.createTraceConfig(
      AndroidApiLevel(33),
      CaptureOptions.EndTrigger.AfterDuration(Duration.ofSeconds(5)),
      "com.example.app",
      PerfettoConfig.Options(thermalOptions = PerfettoConfig.Options.ThermalOptions()),
      PerfettoCapabilities(hasSysStatsThermal = true),
    )
    assertEquals(Duration.ofSeconds(5), PerfettoConfig.duration(full))
    assertEquals(listOf("com.example.app"), full.producersList.map { it.producerName })
    val sysStats = full.source("linux.sys_stats").single().sysStatsConfig
    assertEquals(250, sysStats.cpufreqPeriodMs)
    assertEquals(500, sysStats.thermalPeriodMs)
    val ftrace = full.source("linux.ftrace").single().ftraceConfig
    assertTrue(ftrace.disableGenericEvents && ftrace.ftraceEventsList.containsAll(PerfettoConfig.CPU_SCHEDULING_DETAILS_FTRACE_EVENTS))
    assertTrue(ftrace.atraceCategoriesList.containsAll(PerfettoConfig.THERMAL_ATRACE_CATEGORIES))
    assertTrue(PerfettoConfig.isGpuCountersEnabled(full) && PerfettoConfig.isThermalMonitoringEnabled(full))

    // API 32, a manual end and CPU and GPU options set to null should give no duration, no
    // sys_stats or process_stats source, and an ftrace source holding exactly the power-rail
    // events.
    val plain = PerfettoConfig.createTraceConfig(
      AndroidApiLevel(32),
      CaptureOptions.EndTrigger.Manual,
      options = PerfettoConfig.Options(cpuOptions = null, gpuOptions = null),
    )
    assertNull(PerfettoConfig.duration(plain))
    assertEquals(emptyList(), plain.source("linux.sys_stats") + plain.source("linux.process_stats"))
    assertEquals(PerfettoConfig.POWER_RAILS_FTRACE_EVENTS, plain.source("linux.ftrace").single().ftraceConfig.ftraceEventsList.toSet())
    assertFalse(PerfettoConfig.isGpuCountersEnabled(plain) || PerfettoConfig.isThermalMonitoringEnabled(plain))
  }

  @Test
  fun `a java heap dump config names exactly one process`() {
    // A process name together with a pid is rejected with IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { PerfettoConfig.createJavaHeapDumpTraceConfig("app", 1, Duration.ofSeconds(1)) }
    val config = PerfettoConfig.createJavaHeapDumpTraceConfig(null, 1234, Duration.ofSeconds(10))
    assertEquals(listOf(1234), config.source("android.java_hprof").single().javaHprofConfig.pidList)
    // The 10-second duration becomes a 10,000 ms data source stop timeout.
    assertEquals(10_000, config.dataSourceStopTimeoutMs)
  }
}
