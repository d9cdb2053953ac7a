/*
 * Declares the boolean feature switches the tools read, each exposed as a Flag. Implementations
 * such as the standalone provider decide where each value comes from.
 */
package com.android.tools.sherlock.common.system.flags

/**
 * Adding a member here forces every implementation to supply it, including the standalone
 * provider, which maps each member to a property key.
 */
interface FlagProvider {
    val developmentDebugMode: Flag<Boolean>

    val displayFilamentDataSourceEnabled: Flag<Boolean>

    val debugMarkersEnabled: Flag<Boolean>

    val cpuTimingVerboseEnabled: Flag<Boolean>

    val screenshotsEnabled: Flag<Boolean>

    val thermalsEnabled: Flag<Boolean>

    val queryGenerationEnabled: Flag<Boolean>

    val aiTraceAnalysisEnabled: Flag<Boolean>

    val traceViewerAgentToolsEnabled: Flag<Boolean>

    val traceProcessorPidCheckEnabled: Flag<Boolean>

    val traceProcessorUseIpv6: Flag<Boolean>

    val frameDebuggerEnabled: Flag<Boolean>

    val frameDebuggerRenderPassesEnabled: Flag<Boolean>

    val legacyFrameDebuggerEnabled: Flag<Boolean>

    val frameProfilerCaptureEnabled: Flag<Boolean>

    val debugGfxrReplayFileEntryEnabled: Flag<Boolean>

    val sequentialTimelineEnabled: Flag<Boolean>

    val frameProfilerRenderPassCountersEnabled: Flag<Boolean>

    val customProjectViewEnabled: Flag<Boolean>

    val googleLoginEnabled: Flag<Boolean>

    val vulkanDeviceMemoryReportEnabled: Flag<Boolean>

    val geminiEnabled: Flag<Boolean>

    val acpClientEnabled: Flag<Boolean>

    val frameProfilerAiToolsEnabled: Flag<Boolean>
}
