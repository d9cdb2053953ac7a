/*
 * Exposes the product's feature flags as properties, each forwarding to one flag provider that is
 * picked by IDE type on first use. Android Studio gets the Studio flags bridge, while the Sherlock
 * and IntelliJ platforms both get the standalone Sherlock provider. Each property returns the
 * provider's Flag object, not its value, and is read from the provider again on every access.
 */
package com.android.tools.sherlock.common.system.utils

import com.android.tools.sherlock.common.system.common.IdeInfo
import com.android.tools.sherlock.common.system.flags.Flag
import com.android.tools.sherlock.common.system.flags.FlagProvider
import com.android.tools.sherlock.common.system.flags.StandaloneSherlockFlagProvider
import com.android.tools.sherlock.common.system.flags.StudioFlagsBridge

/**
 * Feature flags are used to guard features that are not enabled by default in the product.
 *
 * The flag values come from a provider chosen for the IDE the code is running in: the Studio flags
 * bridge in Android Studio, and the standalone Sherlock provider on the Sherlock and IntelliJ
 * platforms.
 */
object FeatureFlags {
    /**
     * The provider is chosen lazily on the first flag read, so IdeInfo is only consulted once a
     * flag is needed. The checks run in order, so if several IDE checks are true the Studio bridge
     * wins. If none match, the exception reaches whoever made that flag read. A failed lazy
     * initializer is not cached, so the check runs again on the next read.
     */
    private val provider: FlagProvider by lazy {
        val ideInfo: IdeInfo = IdeInfo.getInstance()
        if (ideInfo.isAndroidStudio) {
            StudioFlagsBridge()
        } else if (ideInfo.isSherlockPlatform) {
            StandaloneSherlockFlagProvider()
        } else if (ideInfo.isIntellijPlatform) {
            StandaloneSherlockFlagProvider()
        } else {
            throw Exception("Unexpected IDE")
        }
    }

    val developmentDebugMode: Flag<Boolean>
        get() = provider.developmentDebugMode

    val displayFilamentDataSourceEnabled: Flag<Boolean>
        get() = provider.displayFilamentDataSourceEnabled

    val screenshotsEnabled: Flag<Boolean>
        get() = provider.screenshotsEnabled

    val debugMarkersEnabled: Flag<Boolean>
        get() = provider.debugMarkersEnabled

    val cpuTimingVerboseEnabled: Flag<Boolean>
        get() = provider.cpuTimingVerboseEnabled

    val thermalsEnabled: Flag<Boolean>
        get() = provider.thermalsEnabled

    val queryGenerationEnabled: Flag<Boolean>
        get() = provider.queryGenerationEnabled

    val aiTraceAnalysisEnabled: Flag<Boolean>
        get() = provider.aiTraceAnalysisEnabled

    val traceViewerAgentToolsEnabled: Flag<Boolean>
        get() = provider.traceViewerAgentToolsEnabled

    val traceProcessorUseIpv6: Flag<Boolean>
        get() = provider.traceProcessorUseIpv6

    val frameDebuggerEnabled: Flag<Boolean>
        get() = provider.frameDebuggerEnabled

    val frameDebuggerRenderPassesEnabled: Flag<Boolean>
        get() = provider.frameDebuggerRenderPassesEnabled

    val legacyFrameDebuggerEnabled: Flag<Boolean>
        get() = provider.legacyFrameDebuggerEnabled

    val frameProfilerCaptureEnabled: Flag<Boolean>
        get() = provider.frameProfilerCaptureEnabled

    val debugGfxrReplayFileEntryEnabled: Flag<Boolean>
        get() = provider.debugGfxrReplayFileEntryEnabled

    val sequentialTimelineEnabled: Flag<Boolean>
        get() = provider.sequentialTimelineEnabled

    val frameProfilerRenderPassCountersEnabled: Flag<Boolean>
        get() = provider.frameProfilerRenderPassCountersEnabled

    val customProjectViewEnabled: Flag<Boolean>
        get() = provider.customProjectViewEnabled

    val googleLoginEnabled: Flag<Boolean>
        get() = provider.googleLoginEnabled

    val vulkanDeviceMemoryReportEnabled: Flag<Boolean>
        get() = provider.vulkanDeviceMemoryReportEnabled

    val geminiEnabled: Flag<Boolean>
        get() = provider.geminiEnabled

    val acpClientEnabled: Flag<Boolean>
        get() = provider.acpClientEnabled

    /**
     * Each flag here reads a member of the same name and type on FlagProvider, so adding a flag
     * means adding a matching member there.
     */
    val frameProfilerAiToolsEnabled: Flag<Boolean>
        get() = provider.frameProfilerAiToolsEnabled
}
