/*
 * Supplies feature switches for standalone builds from a bundled resource file that assigns each
 * property key a configuration level. At construction the file is parsed into a key-to-level map.
 * Each flag's lambda looks up its key and compares that level with the running level, which a
 * system property selects. Keys missing from the file read as false.
 */
package com.android.tools.sherlock.common.system.flags

import org.jetbrains.annotations.VisibleForTesting

import java.io.InputStream
import java.io.InputStreamReader

/** System Flag Provider for standalone apps. */
class StandaloneSherlockFlagProvider() : FlagProvider {
    /**
     * Each lambda passes a key from the resource file, not the member name. A key spelled
     * differently from the file's entry silently reads false.
     */
    override val developmentDebugMode: Flag<Boolean> =
        Flag({ boolProperty("development.debug.mode") })

    override val displayFilamentDataSourceEnabled: Flag<Boolean> =
        Flag({ boolProperty("filament.datasource.enabled") })

    override val screenshotsEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.vulkan.screenshots.enabled") })

    override val debugMarkersEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.vulkan.debug.markers.enabled") })

    override val cpuTimingVerboseEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.vulkan.cpu.timing.verbose.enabled") })

    override val thermalsEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.thermals.enabled") })

    override val queryGenerationEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.query.generation.enabled") })

    override val aiTraceAnalysisEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.trace.ai.analysis.enabled") })

    override val traceViewerAgentToolsEnabled: Flag<Boolean> =
        Flag({ boolProperty("trace.viewer.agent.tools.enabled") })

    override val traceProcessorPidCheckEnabled: Flag<Boolean> =
        Flag({ boolProperty("trace.processor.pid.check.enabled") })

    override val traceProcessorUseIpv6: Flag<Boolean> =
        Flag({ boolProperty("trace.processor.use.ipv6") })

    override val frameDebuggerEnabled: Flag<Boolean> =
        Flag({ boolProperty("debugger.enabled") })

    override val frameDebuggerRenderPassesEnabled: Flag<Boolean> =
        Flag({ boolProperty("debugger.renderpasses.enabled") })

    override val legacyFrameDebuggerEnabled: Flag<Boolean> =
        Flag({ boolProperty("debugger.legacy.enabled") })

    override val frameProfilerCaptureEnabled: Flag<Boolean> =
        Flag({ boolProperty("recording.frameprofiler.enabled") })

    override val debugGfxrReplayFileEntryEnabled: Flag<Boolean> =
        Flag({ boolProperty("debug.gfxr.replay.file.entry.enabled") })

    override val sequentialTimelineEnabled: Flag<Boolean> =
        Flag({ boolProperty("frameprofiler.timeline.sequential.enabled") })

    override val frameProfilerRenderPassCountersEnabled: Flag<Boolean> =
        Flag({ boolProperty("frameprofiler.renderpass.counters.enabled") })

    override val customProjectViewEnabled: Flag<Boolean> =
        Flag({ boolProperty("custom.project.view.enabled") })

    override val googleLoginEnabled: Flag<Boolean> =
        Flag({ boolProperty("google.login.enabled") })

    override val vulkanDeviceMemoryReportEnabled: Flag<Boolean> =
        Flag({ boolProperty("perfetto.vulkan.device.memory.report.enabled") })

    override val geminiEnabled: Flag<Boolean> = Flag({ boolProperty("gemini.enabled") })

    override val acpClientEnabled: Flag<Boolean> =
        Flag({ boolProperty("apa.acp.client.enabled") })

    override val frameProfilerAiToolsEnabled: Flag<Boolean> =
        Flag({ boolProperty("frameprofiler.ai.tools.enabled") })

    companion object {
        // Throws IllegalArgumentException when the resource is not on the classpath, so
        // constructing the provider fails rather than running with no flags.
        private fun featureFlagsResourceStream(): InputStream =
            requireNotNull(
                StandaloneSherlockFlagProvider::class.java.getResourceAsStream("/apa_feature_flags.txt")
            )

        @VisibleForTesting
        internal fun loadValues(
            inputStream: InputStream = featureFlagsResourceStream()
        ): Map<String, APAFeatureConfiguration> {
            // Lookup is by enum constant name, so file values must match an entry name exactly,
            // case included.
            val enumValues = APAFeatureConfiguration.entries.associateBy { it.name }
            return inputStream.use {
                InputStreamReader(it, Charsets.UTF_8).useLines {
                    // Whole-line comments are dropped here, and parseLine cuts trailing ones.
                    // Blank or malformed lines parse to null and are skipped, but an unknown value
                    // aborts loading with RuntimeException. For duplicate keys, toMap keeps the
                    // last line's value.
                    it.filter { !it.startsWith("#") }
                        .mapNotNull { parseLine(it) }
                        .map { flagNameAndValue ->
                            val value =
                                enumValues[flagNameAndValue.second]
                                    ?: throw RuntimeException(
                                        "Invalid value '${flagNameAndValue.second}' for flag '${flagNameAndValue.first}'"
                                    )
                            flagNameAndValue.first to value
                        }
                        .toMap()
                }
            }
        }

        @VisibleForTesting
        internal fun parseLine(
            line: String,
            removeDate: Boolean = true,
            throwOnInvalidValue: Boolean = false,
        ): Pair<String, String>? {
            // Everything from the first '#' on is comment, so "a = PREVIEW # note" yields ("a",
            // "PREVIEW").
            val commentCharPos = line.indexOf('#')
            val lineWithoutComments =
                if (commentCharPos == -1) line.trim() else line.substring(0, commentCharPos).trim()

            val components = lineWithoutComments.split("=")
            // Exactly one '=' is required. "a=b=c" splits into three parts and an empty line into
            // one, so both return null unless throwOnInvalidValue is set.
            if (components.size != 2) {
                if (throwOnInvalidValue) {
                    throw RuntimeException(
                        "line '$lineWithoutComments' does not split in 2 components around ="
                    )
                }

                return null
            }

            val flagValue = components[1].trim()
            return components[0].trim() to
                (if (removeDate) {
                    // Only a "COMPLETE:" prefix is cut, e.g. "COMPLETE:anything" becomes
                    // "COMPLETE". Other prefixed values are returned unchanged and then fail the
                    // enum lookup in loadValues.
                    if (flagValue.startsWith("COMPLETE:")) "COMPLETE" else flagValue
                } else flagValue)
        }
    }

    private fun boolProperty(propertyName: String): Boolean {
        return getValueById(propertyName) ?: false
    }

    /**
     * Read once, on the first flag lookup, so later changes to the system property have no effect.
     * Matching ignores case, and an unset or unrecognised value falls back to INTERNAL.
     */
    private val currentConfig: APAFeatureConfiguration by lazy {
        val configLevelFlag = System.getProperty("flags.configuration.level")?.lowercase()
        when (configLevelFlag) {
            "complete" -> APAFeatureConfiguration.COMPLETE
            "preview" -> APAFeatureConfiguration.PREVIEW
            "internal" -> APAFeatureConfiguration.INTERNAL
            else -> APAFeatureConfiguration.INTERNAL
        }
    }

    /**
     * Assigned after the flag fields above, so their lambdas must not run before construction
     * finishes.
     */
    private val values: Map<String, APAFeatureConfiguration> = loadValues()

    private fun getValueById(flagId: String): Boolean? {
        val featureConfig = values[flagId] ?: return null
        // A feature is on when the running level's stabilityLevel is not above the feature's. A
        // feature listed at the same level as the running configuration is therefore enabled.
        return currentConfig.stabilityLevel <= featureConfig.stabilityLevel
    }
}
