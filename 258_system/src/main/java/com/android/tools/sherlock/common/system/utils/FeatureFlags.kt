package com.android.tools.sherlock.common.system.utils

import com.android.tools.sherlock.common.system.common.IdeInfo
import com.android.tools.sherlock.common.system.flags.Flag
import com.android.tools.sherlock.common.system.flags.FlagProvider
import com.android.tools.sherlock.common.system.flags.StandaloneSherlockFlagProvider
import com.android.tools.sherlock.common.system.flags.StudioFlagsBridge

/**
 * Singleton class responsible to supply the client with [Boolean] flags.
 */
object FeatureFlags {

  /**
   * Picked once, on first access to any flag. Checks run in order and the first match wins, so
   * Android Studio gets its own bridge. Sherlock and plain IntelliJ share the standalone provider.
   * Any other IDE throws; a lazy initializer that throws is not cached, so every later read throws
   * again.
   */
  private val provider: FlagProvider by lazy {
    val ideInfo = IdeInfo.getInstance()
    when {
      ideInfo.isAndroidStudio() -> StudioFlagsBridge()
      ideInfo.isSherlockPlatform() -> StandaloneSherlockFlagProvider()
      ideInfo.isIntellijPlatform() -> StandaloneSherlockFlagProvider()
      else -> throw Exception("Unexpected IDE")
    }
  }

  // Used to display developer debug information.
  val developmentDebugMode: Flag<Boolean> get() = provider.developmentDebugMode

  /**
   * Each getter reads through the provider on every access and caches nothing, so the provider
   * alone decides how fresh a flag value is.
   */
  val displayFilamentDataSourceEnabled: Flag<Boolean> get() = provider.displayFilamentDataSourceEnabled

  // Used to enable screenshots support.
  val screenshotsEnabled: Flag<Boolean> get() = provider.screenshotsEnabled

  // Used to enable debug markers
  val debugMarkersEnabled: Flag<Boolean> get() = provider.debugMarkersEnabled

  // Used to display all CPU Timings.
  val cpuTimingVerboseEnabled: Flag<Boolean> get() = provider.cpuTimingVerboseEnabled

  // Used to enable thermals.
  val thermalsEnabled: Flag<Boolean> get() = provider.thermalsEnabled

  // Used to enable query generation.
  val queryGenerationEnabled: Flag<Boolean> get() = provider.queryGenerationEnabled

  // Used to enable AI trace analysis.
  val aiTraceAnalysisEnabled: Flag<Boolean> get() = provider.aiTraceAnalysisEnabled

  // Used to enable pid validation for the Trace Processor.
  val traceProcessorPidCheckEnabled: Flag<Boolean> get() = provider.traceProcessorPidCheckEnabled

  // Used to enable ipv6 for the Trace Processor.
  val traceProcessorUseIpv6: Flag<Boolean> get() = provider.traceProcessorUseIpv6

  // Used to enable the FrameDebugger
  val frameDebuggerEnabled: Flag<Boolean> get() = provider.frameDebuggerEnabled

  // Used to enable render passes in the FrameDebugger
  val frameDebuggerRenderPassesEnabled: Flag<Boolean> get() = provider.frameDebuggerRenderPassesEnabled

  // Used for falling back to the old FrameDebugger
  val legacyFrameDebuggerEnabled: Flag<Boolean> get() = provider.legacyFrameDebuggerEnabled

  // Used to enable capturing frames in Frame Profiler
  val frameProfilerCaptureEnabled: Flag<Boolean> get() = provider.frameProfilerCaptureEnabled

  // Used to enable using gfxr file entry point for frame profiler
  val debugGfxrReplayFileEntryEnabled: Flag<Boolean> get() = provider.debugGfxrReplayFileEntryEnabled

  // Used to arrange queue timeline in Frame Profiler as sequential or in parallel
  val sequentialTimelineEnabled: Flag<Boolean> get() = provider.sequentialTimelineEnabled

  // Used to enable showing counters for RenderPasses in Frame Profiler
  val frameProfilerRenderPassCountersEnabled: Flag<Boolean> get() = provider.frameProfilerRenderPassCountersEnabled

  // Used to enable the custom project view
  val customProjectViewEnabled: Flag<Boolean> get() = provider.customProjectViewEnabled

  // Used to enable Google login
  val googleLoginEnabled: Flag<Boolean> get() = provider.googleLoginEnabled

  // Used to enable Vulkan device memory reports
  val vulkanDeviceMemoryReportEnabled: Flag<Boolean> get() = provider.vulkanDeviceMemoryReportEnabled

  // Used to enable Gemini integration in Sherlock
  val geminiEnabled: Flag<Boolean> get() = provider.geminiEnabled

  // Used to enable the ACP client
  val acpClientEnabled: Flag<Boolean> get() = provider.acpClientEnabled
}
