/*
 * Reads boolean feature flags from a static flags class found by reflection at runtime, so the
 * code still loads when that class is absent. The class is looked up once at construction. Each
 * field's getter is resolved once and cached in a map, and later reads only invoke the cached
 * getter. A few properties delegate to getFlagValue, which throws when a field cannot be read; the
 * rest are fixed constants.
 */
package com.android.tools.sherlock.common.system.flags

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap

@StabilityInferred(parameters = 0)
internal class StudioFlagsBridge : FlagProvider {
    private val logger = Logger.getInstance(javaClass)

    /**
     * Catching Throwable covers ClassNotFoundException and linkage errors, and turns them into
     * null.
     */
    private val studioFlagsClass =
        try {
            Class.forName("com.android.tools.idea.flags.StudioFlags")
        } catch (_: Throwable) {
            null
        }

    // Cache for resolved flag accessors.
    // Key: Field Name (String) -> Value: Getter Lambda (() -> Boolean)
    private val cache = ConcurrentHashMap<String, Result<() -> Boolean>>()

    /**
     * Returns null, after logging a warning, when the class or the field's getter is unavailable.
     * Failed lookups are cached as a Result failure, so they are not retried, but the warning
     * repeats on every call.
     */
    private fun getStudioFlag(fieldName: String): Boolean? {
        val clazz = studioFlagsClass
        if (clazz == null) {
            logger.warn("StudioFlags class not found in classpath")
            return null
        }

        val getter =
            cache
                .getOrPut(fieldName) {
                    // Any missing field, null field value or missing get method is caught here.
                    // Errors thrown later by invoke or by the Boolean cast are not caught and
                    // reach the caller.
                    runCatching {
                        val field = clazz.getField(fieldName)
                        // The null receiver reads a static field.
                        val flagObj = field.get(null)
                        val method = flagObj.javaClass.getMethod("get")
                        // Return a closure that prevents repeated reflection lookups
                        return@runCatching { method.invoke(flagObj) as Boolean }
                    }
                }.getOrNull() ?: run {
                logger.warn("Field $fieldName not found in StudioFlags")
                return null
            }

        // Each call invokes get again, so it returns the flag's current value.
        return getter()
    }

    /**
     * Turns an unavailable flag into a NoSuchFieldException instead of a default value.
     */
    private fun getFlagValue(fieldName: String) = getStudioFlag(fieldName)
        ?: throw NoSuchFieldException("Requested Android Studio flag field not found: $fieldName")

    override val queryGenerationEnabled = Flag { getFlagValue("PROFILER_PERFETTO_QUERY_GENERATION") }
    override val aiTraceAnalysisEnabled = Flag { getFlagValue("PROFILER_PERFETTO_AI_TRACE_ANALYSIS") }
    override val traceViewerAgentToolsEnabled = Flag {
        // This is true only when both flags are true. The && skips the second lookup when the
        // first is false.
        getFlagValue("PROFILER_PERFETTO_AGENT_TOOLS") && getFlagValue("PROFILER_SYSTEM_TRACE_IN_EDITOR")
    }
    override val developmentDebugMode = Flag { false }
    override val displayFilamentDataSourceEnabled = Flag { false }
    override val debugMarkersEnabled = Flag { false }
    override val cpuTimingVerboseEnabled = Flag { false }
    override val screenshotsEnabled = Flag { false }
    override val thermalsEnabled = Flag { false }
    override val frameDebuggerEnabled = Flag { false }
    override val frameDebuggerRenderPassesEnabled = Flag { false }
    override val legacyFrameDebuggerEnabled = Flag { false }
    override val frameProfilerCaptureEnabled = Flag { false }
    override val debugGfxrReplayFileEntryEnabled = Flag { false }
    override val traceProcessorPidCheckEnabled = Flag { true }
    override val traceProcessorUseIpv6 = Flag { false }
    override val sequentialTimelineEnabled = Flag { false }
    override val frameProfilerRenderPassCountersEnabled = Flag { false }
    override val customProjectViewEnabled = Flag { false }
    override val googleLoginEnabled = Flag { true }
    override val vulkanDeviceMemoryReportEnabled = Flag { false }
    override val geminiEnabled = Flag { true }
    override val acpClientEnabled = Flag { false }
    override val frameProfilerAiToolsEnabled = Flag { false }
}
