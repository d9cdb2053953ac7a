/*
 * Supplies feature flags, reading two of them from Android Studio's StudioFlags by reflection and
 * fixing the rest to constants. The StudioFlags class is looked up once; each field name's
 * reflective getter is built on first use and cached, failures included. A missing class or field
 * makes getStudioFlag return null, which getFlagValue turns into a NoSuchFieldException when that
 * flag is read.
 */
package com.android.tools.sherlock.common.system.flags

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap

class StudioFlagsBridge : FlagProvider {
    private val logger = Logger.getInstance(javaClass)

    /**
     * Null when the class is not on the classpath, so every reflective lookup afterwards logs a
     * warning and returns null.
     */
    private val studioFlagsClass = runCatching {
        Class.forName("com.android.tools.idea.flags.StudioFlags")
    }.getOrNull()

    // Reflective getters per StudioFlags field name; failed lookups are cached too.
    private val cache = ConcurrentHashMap<String, Result<() -> Boolean>>()

    /**
     * Resolves the named static field, takes its object's no-argument get method, and calls it;
     * returns null only when the class or field lookup fails.
     */
    private fun getStudioFlag(fieldName: String): Boolean? {
        val clazz = studioFlagsClass ?: run {
            logger.warn("StudioFlags class not found in classpath")
            return null
        }
        // A failed Result is cached too, so a missing field is not searched again, though the
        // warning below is logged on every call.
        val getter = cache.getOrPut(fieldName) {
            runCatching {
                val field = clazz.getField(fieldName)
                val flagObj = field.get(null)
                val method = flagObj.javaClass.getMethod("get")
                // The getter calls get on each use, so the flag's current value is read every time
                // rather than captured once; a non-Boolean result throws ClassCastException from
                // getter().
                return@runCatching { method.invoke(flagObj) as Boolean }
            }
        }.getOrElse {
            logger.warn("Field $fieldName not found in StudioFlags")
            return null
        }
        return getter()
    }

    /**
     * For example, if StudioFlags has no PROFILER_PERFETTO_QUERY_GENERATION field, reading
     * queryGenerationEnabled throws instead of returning false.
     */
    private fun getFlagValue(fieldName: String): Boolean =
        getStudioFlag(fieldName) ?: throw NoSuchFieldException(
            "Requested Android Studio flag field not found: $fieldName"
        )

    override val queryGenerationEnabled: Flag<Boolean> =
        Flag { getFlagValue("PROFILER_PERFETTO_QUERY_GENERATION") }

    override val aiTraceAnalysisEnabled: Flag<Boolean> =
        Flag { getFlagValue("PROFILER_PERFETTO_AI_TRACE_ANALYSIS") }

    /**
     * From here on each flag is a fixed constant and never consults StudioFlags.
     */
    override val developmentDebugMode: Flag<Boolean> = Flag { false }

    override val displayFilamentDataSourceEnabled: Flag<Boolean> = Flag { false }

    override val debugMarkersEnabled: Flag<Boolean> = Flag { false }

    override val cpuTimingVerboseEnabled: Flag<Boolean> = Flag { false }

    override val screenshotsEnabled: Flag<Boolean> = Flag { false }

    override val thermalsEnabled: Flag<Boolean> = Flag { false }

    override val frameDebuggerEnabled: Flag<Boolean> = Flag { false }

    override val frameDebuggerRenderPassesEnabled: Flag<Boolean> = Flag { false }

    override val legacyFrameDebuggerEnabled: Flag<Boolean> = Flag { false }

    override val frameProfilerCaptureEnabled: Flag<Boolean> = Flag { false }

    override val debugGfxrReplayFileEntryEnabled: Flag<Boolean> = Flag { false }

    override val traceProcessorPidCheckEnabled: Flag<Boolean> = Flag { true }

    override val traceProcessorUseIpv6: Flag<Boolean> = Flag { false }

    override val sequentialTimelineEnabled: Flag<Boolean> = Flag { false }

    override val frameProfilerRenderPassCountersEnabled: Flag<Boolean> = Flag { false }

    override val customProjectViewEnabled: Flag<Boolean> = Flag { false }

    override val googleLoginEnabled: Flag<Boolean> = Flag { true }

    override val vulkanDeviceMemoryReportEnabled: Flag<Boolean> = Flag { false }

    override val geminiEnabled: Flag<Boolean> = Flag { true }

    override val acpClientEnabled: Flag<Boolean> = Flag { false }
}
