/*
 * Runs a Perfetto system trace on a connected device through the base recording helper's hooks.
 * setUpDevice does three jobs at the same time: it runs the base setup, pushes the trace config to
 * a fixed device path, and sets system properties for GPU profiling and Vulkan layers.
 * captureTrace records with that pushed config into a fixed trace path, and stop kills the
 * perfetto process by name. retrieveTrace pulls that same trace path into a local file named from
 * the output prefix. The two path constants are what tie setup, capture and retrieval together.
 */
package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelperBase
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.gpu.GpuDataProducer
import com.android.tools.profiler.utils.FileUtils
import com.android.utils.ILogger

import java.io.File

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class PerfettoRecordingHelper(
    deviceConnection: DeviceConnection,
    private val options: SystemProfilerCaptureOptions,
    scope: CoroutineScope,
    private val gpuDataProducer: GpuDataProducer,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) : RecordingHelperBase(
    deviceConnection,
    options.launchTarget,
    scope,
    dispatcher) {

    private val logger: ILogger = ProfilerLogManager.getLogger(PerfettoRecordingHelper::class.java.name)

    override val launchDelay: Duration = 1.seconds

    override suspend fun captureTrace() {
        // The stale trace is removed first, so the file pulled later can only come from this
        // recording.
        deviceConnection.deleteFile(TRACE_FILE_PATH_ON_DEVICE, true)
        deviceConnection.recordPerfettoTrace(CONFIG_FILE_PATH_ON_DEVICE, TRACE_FILE_PATH_ON_DEVICE)
    }

    /**
     * A RecordingException is logged and rethrown unchanged so callers keep its type. Any other
     * exception is logged and wrapped in a plain Exception, with the original kept as its cause.
     */
    override suspend fun retrieveTrace(localOutputDir: File): File {
        try {
            val traceFilename = SystemFileUtils.perfettoFileName(options.outputFilePrefix)
            val localTraceFile = localOutputDir.resolve(traceFilename)
            pullTrace(TRACE_FILE_PATH_ON_DEVICE, localTraceFile)
            logger.info("Pulled Perfetto trace to %s", localTraceFile)
            return localTraceFile
        }
        catch (e: RecordingException) {
            logger.error(e, "Failed to pull Perfetto trace")
            throw e
        }
        catch (e: Exception) {
            logger.error(e, "Failed to pull Perfetto trace")
            throw Exception("Failed to pull Perfetto trace from the device", e)
        }
    }

    override suspend fun stop() {
        // This targets the process by its name, not by a handle kept from captureTrace.
        deviceConnection.killProcess("perfetto")
    }

    override suspend fun setUpDevice() {
        // coroutineScope returns only after all three launches finish. Under structured
        // concurrency, a failure in one cancels the others and the exception propagates to the
        // caller.
        coroutineScope {
            launch { super.setUpDevice() }
            launch {
                val perfettoConfig = options.perfettoOptions.traceConfig.toString()
                pushConfigToDevice(perfettoConfig)
            }
            launch { setUpRecordingEnvironment(options) }
        }
    }

    /**
     * Each property name is a map key, so it is set at most once. If no option applies, the map is
     * empty and no property is set.
     */
    private suspend fun setUpRecordingEnvironment(options: SystemProfilerCaptureOptions) = coroutineScope {
        // Prepare property commands to execute
        val propertyCommands = buildMap {
            if (gpuDataProducer == GpuDataProducer.PERFETTO) {
                put(PERFETTO_GPU_PROPERTY, "1")
            }
            if (options.perfettoOptions is SystemProfilerCaptureOptions.PerfettoOptions.VulkanLayerOptions) {
                val isVulkanLayerEnabled = options.perfettoOptions.isVulkanLayerEnabled
                // Debug layers are enabled for a debuggable launch even when no layer list is
                // requested.
                if (isVulkanLayerEnabled || options.isDebuggableLaunch) {
                    put(ENABLE_GPU_DEBUG_LAYERS, "1")
                }
                if (isVulkanLayerEnabled) {
                    put(GPU_DEBUG_LAYERS, vulkanLayersProperty(options.perfettoOptions))
                    // This cast assumes a package-name launch target; any other launch target
                    // throws ClassCastException when layers are enabled.
                    put(GPU_DEBUG_APP, (options.launchTarget as LaunchParams.LaunchViaPackageName).packageName)
                    put(GPU_DEBUG_LAYER_APP, (options.launchTarget as LaunchParams.LaunchViaPackageName).packageName)
                }
                if (options.perfettoOptions.vulkanScreenshotOptions != null) {
                    // The frame index is sent as text. Scale and extension always use the fixed
                    // values "10" and "PPM" from the companion.
                    put(SCREENSHOT_FRAMES_PROPERTY, options.perfettoOptions.vulkanScreenshotOptions.frameIndex.toString())
                    put(SCREENSHOT_SCALE_PROPERTY, SCREENSHOT_SCALE_PERCENT)
                    put(SCREENSHOT_EXTENSION_PROPERTY, SCREENSHOT_EXTENSION)
                    put(SCREENSHOT_WRITER_PROPERTY, "1")
                    if (options.perfettoOptions.vulkanScreenshotOptions.applyPrerotation) {
                        put(SCREENSHOT_APPLY_PREROTATION_PROPERTY, "1")
                    }
                }
            }
        }

        // Execute every command in the prepared list simultaneously
        propertyCommands.entries.forEach { (key, value) ->
            launch {
                deviceConnection.setProperty(key, value)
            }
        }
    }

    /**
     * Joins the chosen layer names with ":" in a fixed order. For example, CPU timing plus
     * screenshots gives "VK_LAYER_GOOGLE_CPUTiming:VK_LAYER_LUNARG_screenshot", and no enabled
     * option gives an empty string.
     */
    private fun vulkanLayersProperty(options: SystemProfilerCaptureOptions.PerfettoOptions.VulkanLayerOptions): String = buildList {
        if (options.vulkanCpuTimingEnabled) add("VK_LAYER_GOOGLE_CPUTiming")
        if (options.vulkanDebugNamesEnabled) add("VK_LAYER_GOOGLE_DebugMarker")
        if (options.vulkanScreenshotOptions != null) add("VK_LAYER_LUNARG_screenshot")
        if (options.vulkanDeviceMemoryReportEnabled) add("VK_LAYER_GOOGLE_DeviceMemoryReport")
    }.joinToString(":")

    private suspend fun pushConfigToDevice(perfettoConfig: String) {
        // A null result from the temp-file helper becomes an exception, which cancels the sibling
        // setup jobs in setUpDevice.
        val tempFile = FileUtils.createTempFileAndWrite(perfettoConfig) ?: throw Exception("Cannot create a temporary file for Perfetto configuration")
        deviceConnection.pushFile(tempFile.toPath(), CONFIG_FILE_PATH_ON_DEVICE)
    }

    companion object {
        /**
         * captureTrace reads the config from this path, so setUpDevice must have pushed it before
         * recording starts.
         */
        private const val CONFIG_FILE_PATH_ON_DEVICE = "/data/misc/perfetto-configs/apa.perfetto.config.txt"
        /**
         * captureTrace, retrieveTrace and the delete step all use this one path, so each new
         * recording replaces the last one on the device.
         */
        private const val TRACE_FILE_PATH_ON_DEVICE = "/data/misc/perfetto-traces/apa.perfetto"

        private const val PERFETTO_GPU_PROPERTY = "debug.graphics.gpu.profiler.perfetto"

        private const val ENABLE_GPU_DEBUG_LAYERS = "enable_gpu_debug_layers"
        private const val GPU_DEBUG_LAYERS = "gpu_debug_layers"
        private const val GPU_DEBUG_APP = "gpu_debug_app"
        private const val GPU_DEBUG_LAYER_APP = "gpu_debug_layer_app"

        private const val SCREENSHOT_FRAMES_PROPERTY = "debug.vulkan.screenshot.frames"
        private const val SCREENSHOT_SCALE_PROPERTY = "debug.vulkan.screenshot.scale"
        private const val SCREENSHOT_EXTENSION_PROPERTY = "debug.vulkan.screenshot.ext"
        private const val SCREENSHOT_WRITER_PROPERTY = "debug.vulkan.screenshot.writer"
        private const val SCREENSHOT_APPLY_PREROTATION_PROPERTY = "debug.vulkan.screenshot.prerot"
        private const val SCREENSHOT_SCALE_PERCENT = "10"
        private const val SCREENSHOT_EXTENSION = "PPM"
    }
}
