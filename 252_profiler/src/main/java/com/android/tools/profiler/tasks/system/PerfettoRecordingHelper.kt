/*
 * Records a system trace by running perfetto in the background on a connected device, then pulls
 * the trace into a local archive and writes a metadata JSON file beside it. Before recording,
 * setUpDevice runs the base setup and this class's device configuration at the same time. That
 * configuration sets a GPU profiling property, turns on Vulkan debug layers and screenshot
 * properties for the launch target when asked, and starts the GPU counter and thermal producers
 * when the trace config enables them. The perfetto field moves from NotRunning to Starting to
 * Running(pid) and back to NotRunning, so startTrace must be called before awaitTrace, and cleanup
 * stops perfetto only while that state is not NotRunning.
 */
package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelperBase
import com.android.tools.profiler.core.metadata.RecordingMetadata
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.gpu.GpuDataProducer
import com.android.tools.profiler.tasks.system.thermal.ThermalMonitor
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.resolve
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PerfettoRecordingHelper(
    deviceConnection: DeviceConnection,
    private val options: SystemProfilerCaptureOptions,
    scope: CoroutineScope,
    private val gpuDataProducer: GpuDataProducer,
    private val thermalMonitor: ThermalMonitor,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) : RecordingHelperBase(
    deviceConnection = deviceConnection,
    launchTarget = options.launchTarget,
    scope = scope,
    dispatcher = dispatcher
) {
    private val logger = ProfilerLogManager.getLogger(PerfettoRecordingHelper::class.java.name)

    companion object {
        // The device path is the same for every recording, so startTrace deletes any earlier file
        // there before starting.
        private const val TRACE_FILE_PATH_ON_DEVICE = "/data/misc/perfetto-traces/apa.perfetto"
        // A fixed wait is needed because perfetto is started with waitForDataSources = false, so
        // it returns before its data sources are ready.
        private val DATA_SOURCES_START_DELAY = 500.milliseconds

        // Perfetto property.
        private const val PERFETTO_GPU_PROPERTY = "debug.graphics.gpu.profiler.perfetto"

        // GPU debug layer properties.
        private const val ENABLE_GPU_DEBUG_LAYERS = "enable_gpu_debug_layers"
        private const val GPU_DEBUG_LAYERS = "gpu_debug_layers"
        private const val GPU_DEBUG_APP = "gpu_debug_app"
        private const val GPU_DEBUG_LAYER_APP = "gpu_debug_layer_app"

        // Vulkan Screenshot properties.
        private const val SCREENSHOT_FRAMES_PROPERTY = "debug.vulkan.screenshot.frames"
        private const val SCREENSHOT_SCALE_PROPERTY = "debug.vulkan.screenshot.scale"
        private const val SCREENSHOT_EXTENSION_PROPERTY = "debug.vulkan.screenshot.ext"
        private const val SCREENSHOT_WRITER_PROPERTY = "debug.vulkan.screenshot.writer"
        private const val SCREENSHOT_APPLY_PREROTATION_PROPERTY = "debug.vulkan.screenshot.prerot"

        // Vulkan Screenshot property values.
        private const val SCREENSHOT_SCALE_PERCENT = "10"
        private const val SCREENSHOT_EXTENSION = "PPM"
    }

    // Tracks the state of `perfetto` on the target device.
    private val perfetto = AtomicReference<PerfettoProcessState>(PerfettoProcessState.NotRunning)

    override suspend fun startTrace() {
        // Remove possible leftover from a previous trace.
        deviceConnection.deleteFile(TRACE_FILE_PATH_ON_DEVICE)

        // Starting is set before the pid is known, so cleanup still kills perfetto if
        // startPerfettoInBackground fails or is cancelled partway.
        perfetto.set(PerfettoProcessState.Starting)

        val pid = deviceConnection.startPerfettoInBackground(
            config = options.perfettoOptions.traceConfig,
            outputPath = TRACE_FILE_PATH_ON_DEVICE,
            waitForDataSources = false
        )
        perfetto.set(PerfettoProcessState.Running(pid))

        // Give the data sources some time to start before continuing.
        delay(DATA_SOURCES_START_DELAY)
    }

    override suspend fun awaitTrace() {
        // Only Running carries a pid; Starting or NotRunning gives null, and checkNotNull then
        // throws IllegalStateException.
        val pid = (perfetto.get() as? PerfettoProcessState.Running)?.pid
        checkNotNull(pid) { "startTrace() must be called before awaitTrace()" }
        deviceConnection.waitForProcessExit(pid)
        // Once the process has exited, resetting to NotRunning keeps cleanup from killing perfetto
        // again.
        perfetto.set(PerfettoProcessState.NotRunning)
    }

    override suspend fun retrieveTrace(localOutputDir: File): File {
        try {
            val traceFileName = SystemFileUtils.perfettoFileName(options.outputFilePrefix)
            val localTraceFile = localOutputDir.resolve(traceFileName)
            // The pulled trace is the archive's system trace; the recording's metadata JSON goes beside it.
            val systemTrace = File.createTempFile("system", ".perfetto")
            try {
                pullTrace(TRACE_FILE_PATH_ON_DEVICE, systemTrace)
                localOutputDir.mkdirs()
                TraceArchive.write(systemTrace, emptyList(), localTraceFile)
            } finally {
                systemTrace.delete()
            }
            // The metadata is written after the archive, so a failure here still reaches the catch
            // blocks below.
            localOutputDir.resolve(RecordingMetadata.METADATA_FILENAME)
                .writeText(RecordingMetadata.toJsonString(recordingMetadata()))
            logger.info("Pulled Perfetto trace to %s", localTraceFile)
            return localTraceFile
        } catch (e: RecordingException) {
            logger.error(e, "Failed to pull Perfetto trace")
            throw e
        } catch (e: Exception) {
            logger.error(e, "Failed to pull Perfetto trace")
            throw Exception("Failed to pull Perfetto trace from the device", e)
        }
    }

    /**
     * Runs four device queries one after another, so building the metadata costs several device
     * round trips.
     */
    private suspend fun recordingMetadata() = RecordingMetadata(
        type = RecordingMetadata.RecordingType.SYSTEM,
        deviceId = deviceConnection.deviceId,
        deviceModel = deviceConnection.getProperty("ro.product.model"),
        deviceInfo = RecordingMetadata.DeviceInfo(
            cpuAbi = deviceConnection.getCpuAbi(),
            androidApiLevel = deviceConnection.getSdkVersion().toString(),
        ),
    )

    /**
     * Kills by the process name "perfetto" rather than by the stored pid.
     */
    override suspend fun stop() = deviceConnection.killProcess("perfetto")

    /**
     * NonCancellable lets cleanup finish even when the calling coroutine has already been
     * cancelled.
     */
    override suspend fun cleanup() = withContext(NonCancellable) {
        // Only the caller that sees a state other than NotRunning calls stop, so repeated cleanups
        // kill perfetto at most once per start.
        if (perfetto.getAndSet(PerfettoProcessState.NotRunning) != PerfettoProcessState.NotRunning) {
            try {
                stop()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures while stopping perfetto are ignored so that cleanup can continue.
            }
        }

        // Base cleanup runs whether stopping perfetto succeeded or failed.
        super.cleanup()
    }

    override suspend fun setUpDevice() {
        // coroutineScope waits for both children; if one fails, the other is cancelled and the
        // exception propagates.
        coroutineScope {
            launch {
                super.setUpDevice()
            }

            launch {
                setUpRecordingEnvironment(options)
            }
        }
    }

    private suspend fun setUpRecordingEnvironment(
        options: SystemProfilerCaptureOptions
    ) = coroutineScope {
        val vulkanLayerOptions = options.perfettoOptions.vulkanLayerOptions
        // Vulkan layers are set per package, so a launch target is required; requireNotNull throws
        // IllegalArgumentException when any layer option is on but launchTarget is null.
        val vulkanLaunchTarget = if (vulkanLayerOptions.anyEnabled) {
            requireNotNull(launchTarget) { "Vulkan layers require a new application launch." }
        } else {
            null
        }

        // Each setting runs in its own child coroutine, so the device calls overlap and their
        // order is not fixed.
        launch { deviceConnection.setProperty(PERFETTO_GPU_PROPERTY, "1") }
        if (vulkanLaunchTarget != null) {
            launch { deviceConnection.setGlobalSetting(ENABLE_GPU_DEBUG_LAYERS, "1") }
            launch { deviceConnection.setGlobalSetting(GPU_DEBUG_APP, vulkanLaunchTarget.packageName) }
            // For example, with CPU timing and screenshots enabled, the value is
            // "VK_LAYER_GOOGLE_CPUTiming:VK_LAYER_LUNARG_screenshot".
            launch { deviceConnection.setGlobalSetting(GPU_DEBUG_LAYERS, vulkanLayersProperty(vulkanLayerOptions)) }
            if (vulkanLayerOptions.vulkanLayerProviderPackageName != null) {
                launch {
                    deviceConnection.setGlobalSetting(
                        GPU_DEBUG_LAYER_APP,
                        vulkanLayerOptions.vulkanLayerProviderPackageName
                    )
                }
            }
            // Screenshot properties are set only when screenshot options are present; only the
            // frame count comes from the options, and the other values are constants.
            vulkanLayerOptions.vulkanScreenshotOptions?.let {
                launch { deviceConnection.setProperty(SCREENSHOT_SCALE_PROPERTY, SCREENSHOT_SCALE_PERCENT) }
                launch { deviceConnection.setProperty(SCREENSHOT_FRAMES_PROPERTY, it.frames) }
                launch { deviceConnection.setProperty(SCREENSHOT_EXTENSION_PROPERTY, SCREENSHOT_EXTENSION) }
                launch { deviceConnection.setProperty(SCREENSHOT_WRITER_PROPERTY, "1") }
                launch { deviceConnection.setProperty(SCREENSHOT_APPLY_PREROTATION_PROPERTY, "1") }
            }
        }

        if (PerfettoConfig.isGpuCountersEnabled(options.perfettoOptions.traceConfig)) {
            launch {
                gpuDataProducer.start(deviceConnection)
                // The stop task is registered only after start returns, so a start that throws
                // leaves no stop action behind.
                cleanupTasks.add {
                    gpuDataProducer.stop(deviceConnection)
                }
            }
        }

        if(PerfettoConfig.isThermalMonitoringEnabled(options.perfettoOptions.traceConfig)){
            launch {
                // Like the GPU producer, the thermal stop action is added to cleanupTasks only
                // after start succeeds.
                thermalMonitor.start(deviceConnection)
                cleanupTasks.add {
                    thermalMonitor.stop(deviceConnection)
                }
            }
        }

    }

    /**
     * Builds the layer list in a fixed order and joins it with ":"; each enabled option adds one
     * layer name.
     */
    private fun vulkanLayersProperty(
        options: SystemProfilerCaptureOptions.PerfettoOptions.VulkanLayerOptions
    ) = buildList {
        if (options.vulkanCpuTimingEnabled) {
            add("VK_LAYER_GOOGLE_CPUTiming")
        }

        if (options.vulkanDebugNamesEnabled) {
            add("VK_LAYER_GOOGLE_DebugMarker")
        }

        if (options.vulkanScreenshotOptions != null) {
            add("VK_LAYER_LUNARG_screenshot")
        }

        if (options.vulkanDeviceMemoryReportEnabled) {
            add("VK_LAYER_GOOGLE_DeviceMemoryReport")
        }
    }.joinToString(separator = ":")

}
