/*
 * Drives one replay of a GFXR capture on a device through the RecordingHelper steps. setUpDevice
 * pushes the capture and other files and sets the GPU debug settings. startActivity launches the
 * replay app in captureScope. startTrace and awaitTrace bracket a Perfetto trace when a benchmark
 * is included. retrieveTrace pulls the result, and cleanup restores the device. The helper's own
 * device changes are undone by steps added to cleanupTasks or by cleanup itself. State fields
 * record how far the run got (replayAppStarted, perfettoState, gpuDataProducerStarted, replay), so
 * restoreDevice undoes only what was started and later steps can check that earlier ones ran.
 */
package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.core.CleanupTasks
import com.android.tools.profiler.core.LaunchTarget
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.deviceconnection.DeviceConnectionUtils
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.frame.replay.ReplayTask.RenderDocLayer
import com.android.tools.profiler.tasks.frame.replay.benchmarking.BenchmarkTask
import com.android.tools.profiler.tasks.system.PerfettoProcessState
import com.android.tools.profiler.tasks.system.gpu.GpuDataProducer
import com.android.tools.profiler.utils.LogcatListener
import com.android.tools.profiler.utils.runCatchingCancellable
import com.android.utils.ILogger
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.selects.select
import perfetto.protos.DataSourceConfigOuterClass.DataSourceConfig
import perfetto.protos.ProcessStatsConfigOuterClass.ProcessStatsConfig
import perfetto.protos.TraceConfigOuterClass.TraceConfig

/**
 * Walks the cause chain from this throwable and returns the last non-blank message, which is the
 * deepest one given. For example, "replay failed" caused by a blank message caused by "no space"
 * gives "no space". With no message anywhere, it returns this throwable's toString().
 */
fun Throwable.rootCauseMessage(): String =
    generateSequence(this) { err: Throwable -> err.cause }
        .mapNotNull { err -> err.message?.takeIf { msg: String -> msg.isNotBlank() } }
        .lastOrNull()
        ?: toString()

/** Runs a single invocation of the `gfxrecon-replay` app on a device. */
class GfxrReplayHelper(
    internal val device: ReplayDevice,
    private val options: GfxrReplayOptions,
    scope: CoroutineScope,
    private val gpuDataProducer: GpuDataProducer,
    private val warmupSpvPath: Path,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : RecordingHelper {

    // Package name, paths relative to the replay package's storage, and the bounds of the waits
    // used by the steps below.
    companion object {
        private const val GFXR_PACKAGE_NAME = "com.lunarg.gfxreconstruct.replay"
        /**
         * Resolved to an absolute path for the current user by getAbsolutePackagePath; it is
         * always the last argument given to the replay app.
         */
        private const val CAPTURE_RELATIVE_PATH = "cache/capture.gfxr"
        private const val WARMUP_RELATIVE_PATH = "cache/warmup.spv"
        private const val PERFETTO_GPU_PROPERTY = "debug.graphics.gpu.profiler.perfetto"
        /**
         * Passed as --screenshot-prefix and also used to build ScreenshotPaths.applicationFile, so
         * both places use the same name.
         */
        private const val SCREENSHOT_PREFIX = "sherlock"
        private const val SCREENSHOT_EXTENSION = "png"
        /**
         * How long startActivity polls, every 100 ms, for an earlier instance of the replay app to
         * stop before it fails.
         */
        private val REPLAY_APP_STOP_TIMEOUT = 2.seconds
        /**
         * Pause after Perfetto starts and before BenchmarkTasks are told it is running.
         */
        private val DATA_SOURCES_START_DELAY = 500.milliseconds
        /**
         * Bounds each step restoreDevice takes before cleanupTasks: joining captureScope, stopping
         * Perfetto and stopping the replay app.
         */
        private val DEVICE_CLEANUP_STEP_TIMEOUT = 3.seconds
        /**
         * With the 500 ms interval below, about ten getPids probes are made before the process
         * counts as not found.
         */
        private val REPLAY_APP_PROCESS_LOOKUP_TIMEOUT = 5.seconds
        private val REPLAY_APP_PROCESS_LOOKUP_INTERVAL = 500.milliseconds
        /**
         * Wait after the app's processes exit, before the exit log line must be present.
         */
        private val REPLAY_EXIT_LOG_GRACE_PERIOD = 5.seconds
        /**
         * The interval at which awaitTrace kills Perfetto again until its process exits.
         */
        internal val PERFETTO_STOP_RETRY_INTERVAL = 5.seconds
        // Message logged by the GFXR replay when it finishes replaying a capture.
        private const val REPLAY_EXIT_LOG_LINE = "====== Exiting android_main"
        /**
         * Global settings saved by registerGpuDebugSettingsRestore and put back on cleanup;
         * setUpDevice may change each of them.
         */
        private val GPU_DEBUG_SETTINGS = listOf(
            "enable_gpu_debug_layers",
            "gpu_debug_app",
            "gpu_debug_layers",
            "gpu_debug_layer_app"
        )

        // Warm-up load passed to the replay app for the given device model.
        private fun getWarmUpLoad(deviceModel: String): Int =
            when (deviceModel) {
                "Pixel 5" -> 150
                "SM-S731B" -> 150
                "Pixel 9 Pro" -> 400
                "Pixel 10" -> 200
                "SM-S931B" -> 350
                else -> 250
            }
    }

    internal val logger: ILogger = ProfilerLogManager.getLogger<GfxrReplayHelper>()

    // Undo steps registered during setup; restoreDevice runs them last, after the replay, Perfetto
    // and the app have been stopped.
    private val cleanupTasks = CleanupTasks()
    // A child of the given scope with its own Job. restoreDevice can cancel the replay through it
    // without cancelling the caller's scope, while cancelling the caller's scope still cancels the
    // replay.
    private val captureScope: CoroutineScope =
        CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext.job))

    // Set before the old instance is stopped in startActivity, so cleanup stops the replay app
    // whenever startActivity got that far, even if it failed afterwards.
    @Volatile
    private var replayAppStarted = false
    // Set only once gpuDataProducer.start has returned. cleanup's getAndSet(false) stops the
    // producer at most once, whether the restore failed or not.
    private val gpuDataProducerStarted = AtomicBoolean(false)
    // The running replay, null until startActivity. awaitTrace joins it, and retrieveTrace awaits
    // it, which rethrows its failure.
    @Volatile
    private var replay: Deferred<Unit>? = null

    // Set in setUpDevice; reading it before then throws UninitializedPropertyAccessException.
    private lateinit var capturePaths: CapturePaths
    // Set only when frameScreenshot is on; every read of it sits behind the same check.
    private lateinit var screenshotPaths: ScreenshotPaths
    // The device user whose package storage holds the pushed files. Every cleanup step that reads
    // it is registered after it is set.
    private lateinit var currentUserId: String
    // Built at the end of setupDeviceForPerfetto, so it stays null without a benchmark; startTrace
    // requires it.
    private var perfettoConfig: TraceConfig? = null
    // Goes from NotRunning to Starting to Running(pid), and back to NotRunning in awaitTrace or
    // restoreDevice. Any state but NotRunning makes restoreDevice kill Perfetto.
    private val perfettoState = AtomicReference<PerfettoProcessState>(
        PerfettoProcessState.NotRunning
    )

    // Order matters here. The GPU debug settings are saved before they are cleared, and
    // currentUserId is read before any file is pushed, because the package paths and their cleanup
    // steps depend on it.
    override suspend fun setUpDevice() {
        // A device that cannot be woken or unlocked is only logged, and setup goes on.
        runCatchingCancellable {
            device.connection.wake()
            device.connection.unlock()
        }
            .onFailure { logger.warning("Failed to wake and unlock device %s: %s", device.id, it) }
        registerGpuDebugSettingsRestore()
        clearGpuDebugLayersSettings()
        currentUserId = device.connection.getCurrentUser()
        capturePaths = CapturePaths(CAPTURE_RELATIVE_PATH, options.hostCapture)
        pushCapture(capturePaths)
        if (options.replayAppOptions.frameWarmUp) {
            pushWarmupSpv()
        }
        setupDeviceForPerfetto()
        setupForScreenshot()
        options.tasks.forEach { task -> task.setupDevice(device) }

        // RenderDoc captures left in the package are deleted on cleanup as well as after
        // retrieval.
        val usingRenderDoc = options.tasks.any { it is RenderDocLayer }
        if (usingRenderDoc) {
            cleanupTasks.add {
                RenderDocLayer.deleteCaptures(device.connection, currentUserId)
            }
        }

        // The settings were cleared above, so a non-empty value here was set by one of the steps
        // after that clearing; the layers are then switched on.
        val debugLayers = device.connection.getGlobalSetting("gpu_debug_layers")
        if (debugLayers.isNotEmpty()) {
            device.connection.setGlobalSetting("enable_gpu_debug_layers", "1")
        }
        // For example, with no layers and no benchmark, gpu_debug_app stays unset. Layers or a
        // benchmark make the replay package the GPU debug app.
        if (debugLayers.isEmpty() && !options.includesBenchmark()) {
            // No need to change the GPU debug settings.
            return
        }
        device.connection.setGlobalSetting("gpu_debug_app", GFXR_PACKAGE_NAME)
    }

    // Captures the original values and registers a restore step only after every setting is read.
    private suspend fun registerGpuDebugSettingsRestore() {
        // The values are read before clearGpuDebugLayersSettings runs. An empty value is deleted
        // on restore rather than set.
        val settings = GPU_DEBUG_SETTINGS.associateWith {
            device.connection.getGlobalSetting(it)
        }
        // If the replay app is already the GPU debug app, the settings are restored to empty values.
        val toBeRestored = if (settings["gpu_debug_app"] == GFXR_PACKAGE_NAME) {
            // For example, gpu_debug_app set to the replay package and gpu_debug_layers set to "x"
            // restores all four settings by deleting them.
            settings.mapValues { "" }
        } else {
            // For example, gpu_debug_app set to "com.example" with the others empty puts
            // com.example back and deletes the other three.
            settings
        }
        cleanupTasks.add {
            toBeRestored.forEach { (name, value) ->
                if (value.isEmpty()) {
                    device.connection.deleteGlobalSetting(name)
                } else {
                    device.connection.setGlobalSetting(name, value)
                }
            }
        }
    }

    private suspend fun setupForScreenshot() {
        if (!options.frameScreenshot) {
            return
        }
        // applicationFile becomes "cache/sherlock_frame_1.png".
        val paths = ScreenshotPaths("cache")
        screenshotPaths = paths
        cleanupTasks.add {
            device.connection.deletePackageFile(
                GFXR_PACKAGE_NAME,
                paths.applicationFile,
                currentUserId
            )
        }
        // Also deleted now, so a screenshot pulled in retrieveTrace can only come from this run.
        device.connection.deletePackageFile(
            GFXR_PACKAGE_NAME,
            paths.applicationFile,
            currentUserId
        )
    }

    private suspend fun setupDeviceForPerfetto() {
        if (!options.includesBenchmark()) {
            return
        }
        // Removes a trace left by an earlier run from the path that startTrace writes to.
        device.connection.deleteFile("/data/misc/perfetto-traces/sherlock.perfetto", root = true)
        clearGpuDebugLayersSettings()
        val config = TraceConfig.newBuilder().apply {
            addProducers(
                TraceConfig.ProducerConfig.newBuilder()
                    .apply {
                        this.producerName = GFXR_PACKAGE_NAME
                        // For the replay package's producer, shared memory of 8192 KB in pages of
                        // 32 KB.
                        this.shmSizeKb = 0x2000
                        this.pageSizeKb = 0x20
                    }
            )
            this.setIncrementalStateConfig(
                TraceConfig.IncrementalStateConfig.newBuilder().apply {
                    this.clearPeriodMs = 1000
                }
            )
            addDataSources(
                TraceConfig.DataSource.newBuilder().apply {
                    this.config = DataSourceConfig.newBuilder()
                        .apply {
                            this.setName("linux.process_stats")
                            this.processStatsConfig = ProcessStatsConfig.newBuilder()
                                .apply {
                                    this.scanAllProcessesOnStart = true
                                }
                                .build()
                        }
                        .build()
                }
            )
        }
        // BenchmarkTasks add to the builder before it is built at the end, so their changes end up
        // in perfettoConfig.
        options.tasks
            .filterIsInstance<BenchmarkTask>()
            .forEach { it.onConfigPerfetto(device, config) }
        // The clear step is registered before the property is set, so it runs even if setting the
        // property fails.
        cleanupTasks.add { device.connection.clearProperty(PERFETTO_GPU_PROPERTY) }
        device.connection.setProperty(PERFETTO_GPU_PROPERTY, "1")
        gpuDataProducer.start(device.connection)
        gpuDataProducerStarted.set(true)
        perfettoConfig = config.build()
    }

    // Switches the layers off with "0" and deletes the other three settings. The saved values come
    // back through the restore registered earlier.
    private suspend fun clearGpuDebugLayersSettings() {
        device.connection.setGlobalSetting("enable_gpu_debug_layers", "0")
        device.connection.deleteGlobalSetting("gpu_debug_layers")
        device.connection.deleteGlobalSetting("gpu_debug_layer_app")
        device.connection.deleteGlobalSetting("gpu_debug_app")
    }

    // Builds the replay app's arguments as one space-joined string, with the capture path always
    // last. For example, no warm-up, no RenderDoc, frameRepeats = 3 and nothing else set gives
    // "--replay-event-plugin-path libgfxrecon_android_benchmark_plugin.so --pipeline-creation-jobs
    // 4 --loop-frame 1 --loop-count 3 --quit-after-frame 3 --wait-before-present", then the
    // capture path.
    private suspend fun startActivityArgs(deviceModel: String): String {
        val args = mutableListOf<String>()
        if (options.replayAppOptions.frameWarmUp) {
            args.add("--frame-warm-up-spirv")
            args.add(
                DeviceConnectionUtils.getAbsolutePackagePath(
                    GFXR_PACKAGE_NAME,
                    currentUserId,
                    WARMUP_RELATIVE_PATH
                )
            )
            args.add("--frame-warm-up-load")
            // The load depends on the trimmed model name; unlisted models get 250.
            args.add(getWarmUpLoad(deviceModel).toString())
        }
        val usingRenderDoc = options.tasks.any { it is RenderDocLayer }
        // Only one plugin path is passed: the RenderDoc plugin when any task is a RenderDocLayer,
        // otherwise the benchmark plugin.
        val libraryToUse = if (usingRenderDoc) {
            "libgfxrecon_renderdoc_replay_plugin.so"
        } else {
            "libgfxrecon_android_benchmark_plugin.so"
        }
        args.add("--replay-event-plugin-path")
        args.add(libraryToUse)
        if (usingRenderDoc) {
            // The RenderDoc layer is loaded from inside the performance analyzer's installed APK,
            // for the device's ABI. Without that APK, no library path is passed and only a warning
            // is logged.
            val performanceAnalyzerApkPath = device.connection.getApkPath(
                "com.google.androidperformanceanalyzer"
            )
            if (!performanceAnalyzerApkPath.isNullOrEmpty()) {
                // When handling an .apk file, the library path is given as follows:
                // path_to_apk!/lib/{cpu_abi}/libVkLayer_renderdoc.so
                val renderdocLibPath =
                    "$performanceAnalyzerApkPath!/lib/${device.cpuAbi}/libVkLayer_renderdoc.so"
                args.add("--replay-event-plugin-params")
                args.add(renderdocLibPath)
            } else {
                logger.warning(
                    "The Android Performance Analyzer APK path is empty, cannot pass renderdoc_lib_path"
                )
            }
        }
        args.add("--pipeline-creation-jobs")
        args.add("4")
        // The repeat count serves both as the loop count and as the frame to quit after. Zero or
        // less adds none of these flags.
        if (options.replayAppOptions.frameRepeats > 0) {
            args.add("--loop-frame")
            args.add("1")
            args.add("--loop-count")
            args.add(options.replayAppOptions.frameRepeats.toString())
            args.add("--quit-after-frame")
            args.add(options.replayAppOptions.frameRepeats.toString())
            args.add("--wait-before-present")
        }
        if (options.replayAppOptions.offscreen) {
            args.add("--swapchain")
            args.add("offscreen")
        }
        if (options.replayAppOptions.firstFrameWaitMs > 0) {
            args.add("--wait-before-first-submit")
            args.add(options.replayAppOptions.firstFrameWaitMs.toString())
        }
        if (options.replayAppOptions.sleepAroundGpuFrameMs > 0) {
            args.add("--replay-event-plugin-params")
            args.add("sleep-around-gpu-frame-ms=${options.replayAppOptions.sleepAroundGpuFrameMs}")
        }
        if (options.replayAppOptions.renderPassBarrier) {
            args.add("--serialize-render-passes")
        }
        if (options.replayAppOptions.extraParameters.isNotEmpty()) {
            // Added as one element, so several extra flags given as one space-separated string
            // still reach the app as separate words after the join.
            args.add(options.replayAppOptions.extraParameters)
        }
        // Asks for a screenshot of frame 1 in the package's cache directory, matching
        // screenshotPaths.applicationFile.
        if (options.frameScreenshot) {
            args.add("--screenshots")
            args.add("1")
            args.add("--screenshot-apply-prerotation")
            args.add("--screenshot-prefix")
            args.add(SCREENSHOT_PREFIX)
            args.add("--screenshot-format")
            args.add(SCREENSHOT_EXTENSION)
            args.add("--screenshot-dir")
            args.add(DeviceConnectionUtils.getAbsolutePackagePath(GFXR_PACKAGE_NAME,
                currentUserId,
                screenshotPaths.applicationDir
            ))
        }
        args.add(DeviceConnectionUtils.getAbsolutePackagePath(
            GFXR_PACKAGE_NAME,
            currentUserId,
            capturePaths.applicationFile)
        )
        return args.joinToString(" ")
    }

    // Launches the replay without waiting for it. The replay runs in captureScope, and its
    // Deferred is kept in replay for awaitTrace and retrieveTrace.
    override suspend fun startActivity() {
        // Trimmed so the model compares equal to the names in getWarmUpLoad.
        val deviceModelName = device.connection.getProperty("ro.product.model").trim()
        val startArgs = startActivityArgs(deviceModelName)
        // The whole argument string goes as a single string extra named args, quoted so that its
        // spaces stay inside that one extra.
        val launchTarget = LaunchTarget.create(
            packageName = GFXR_PACKAGE_NAME,
            activityName = "android.app.NativeActivity",
            extraParams = "--es args \"$startArgs\""
        )
        replayAppStarted = true
        device.connection.stopPackage(launchTarget.packageName)
        // Polls every 100 ms. withTimeoutOrNull gives null only when the app is still running
        // after 2 s, which fails the check below.
        val stopped = withTimeoutOrNull(REPLAY_APP_STOP_TIMEOUT) {
            do {
                delay(100.milliseconds)
            } while (device.connection.isPackageRunning(launchTarget.packageName))
        }
        check(stopped != null) {
            "The replay app ${launchTarget.packageName} did not stop within $REPLAY_APP_STOP_TIMEOUT."
        }
        replay = captureScope.async {
            // A failure is logged and rethrown into the Deferred, where the await in retrieveTrace
            // surfaces it.
            runCatchingCancellable { runReplay(launchTarget) }
                .onFailure { logger.warning("The replay on %s failed: %s", device.id, it) }
                .getOrThrow()
        }
    }

    // Returns once the exit line is logged. The listener and the process watcher are then
    // cancelled, because coroutineScope waits for all its children. A failure in
    // failIfReplayAppDies fails the scope and cancels the wait for the exit line.
    private suspend fun runReplay(launchTarget: LaunchTarget) {
        coroutineScope {
            val listener = LogcatListener(device.connection, GFXR_PACKAGE_NAME, this)
            // Starting the activity and watching its process run on dispatcher while
            // awaitReplayAppExit reads the logs at the same time.
            val launchAndWatch = launch(dispatcher) {
                device.connection.startActivity(launchTarget.launchCommand)
                failIfReplayAppDies(listener)
            }
            awaitReplayAppExit(listener)
            listener.listenerJob.cancel()
            launchAndWatch.cancel()
        }
        // Tasks are told the app is over only after a complete replay, and one second then passes
        // before runReplay returns.
        if (options.tasks.isEmpty()) {
            return
        }
        options.tasks.forEach { it.onApplicationOver(device) }
        delay(1.seconds)
    }

    /** Returns once the replay app has logged its exit, failing if its logcat stream ends first. */
    private suspend fun awaitReplayAppExit(listener: LogcatListener) {
        // Races the exit line against the end of the logcat stream. If the stream ends first, the
        // line may already have been seen, so the replay cache is checked. If replayExitTimeout
        // passes without the line, the wait fails.
        coroutineScope {
            val timeout = options.replayExitTimeout
            val exitLogged = async {
                withTimeout(timeout) {
                    listener.logcatLines.first { line -> REPLAY_EXIT_LOG_LINE in line }
                }
            }
            val logcatStreamEnded = select {
                exitLogged.onAwait { false }
                listener.listenerJob.onJoin { true }
            }
            if (logcatStreamEnded) {
                check(hasLoggedExit(listener)) {
                    "The logcat stream of the replay app ended before the replay finished."
                }
                // Cancelled so that coroutineScope does not wait out the timeout.
                exitLogged.cancel()
            } else {
                exitLogged.await()
            }
        }
    }

    /** Fails as soon as the replay app stops running without finishing its replay. */
    internal suspend fun failIfReplayAppDies(listener: LogcatListener) {
        // A probe that fails counts as no exit, so this returns, and the exit log alone decides
        // the outcome.
        val appExited = runCatchingCancellable { awaitReplayAppProcessExit() }
            .onFailure {
                // A failed probe leaves the process unwatched.
                logger.warning(
                    "Failed to watch the process of the replay app on %s: %s",
                    device.id,
                    it,
                )
            }
            .getOrDefault(false)
        if (!appExited) {
            return
        }
        // Gives Logcat time to report the end of the replay.
        delay(REPLAY_EXIT_LOG_GRACE_PERIOD)
        // If the exit line arrives during the delay, runReplay cancels this coroutine first;
        // otherwise this check fails the replay.
        check(hasLoggedExit(listener)) { "The replay app exited before the replay finished." }
    }

    /** Waits for the replay app process to appear and exit. Returns whether a process was found. */
    private suspend fun awaitReplayAppProcessExit(): Boolean {
        // Polls until a process of the replay app appears.
        val replayAppPids = withTimeoutOrNull(REPLAY_APP_PROCESS_LOOKUP_TIMEOUT) {
            // Probes at once, then every 500 ms; if no pid shows up within 5 s, the result is
            // null.
            var pids = device.connection.getPids(GFXR_PACKAGE_NAME)
            while (pids.isEmpty()) {
                delay(REPLAY_APP_PROCESS_LOOKUP_INTERVAL)
                pids = device.connection.getPids(GFXR_PACKAGE_NAME)
            }
            pids
        }
        if (replayAppPids == null) {
            logger.info(
                "Found no process of the replay app on %s, so its exit is not watched",
                device.id,
            )
            return false
        }
        // The app counts as exited only once every process of the package finished.
        replayAppPids.forEach { device.connection.waitForProcessExit(it) }
        return true
    }

    private fun hasLoggedExit(listener: LogcatListener): Boolean {
        // Only the lines still held in the flow's replay cache are searched.
        return listener.logcatLines.replayCache.any { REPLAY_EXIT_LOG_LINE in it }
    }

    // Does nothing without a benchmark, and requires setUpDevice to have built perfettoConfig.
    override suspend fun startTrace() {
        if (!options.includesBenchmark()) {
            return
        }
        // Kills any Perfetto already running before a new one starts; kill failures are ignored.
        stopPerfetto()
        val config = checkNotNull(perfettoConfig) { "setUpDevice() must be called before startTrace()" }
        // Starting is set before the launch, so restoreDevice still kills Perfetto if the launch
        // throws.
        perfettoState.set(PerfettoProcessState.Starting)
        val perfettoPid = device.connection.startPerfettoInBackground(
            config,
            "/data/misc/perfetto-traces/sherlock.perfetto",
            root = false
        )
        perfettoState.set(PerfettoProcessState.Running(perfettoPid))
        // Give the data sources some time to start.
        delay(DATA_SOURCES_START_DELAY)
        options.tasks
            .filterIsInstance<BenchmarkTask>()
            .forEach { it.onPerfettoStarted(device) }
    }

    // Returns once the Perfetto process exits. The replay is joined, not awaited, so a failed
    // replay still lets Perfetto be stopped; its failure surfaces later in retrieveTrace.
    override suspend fun awaitTrace() {
        if (!options.includesBenchmark()) {
            return
        }
        val perfettoPid =
            (perfettoState.get() as? PerfettoProcessState.Running)?.pid
                ?: error("startTrace() must be called before awaitTrace()")
        val replayJob = checkNotNull(replay) { "startActivity() must be called before awaitTrace()" }
        coroutineScope {
            // Begins only after the replay ends. If Perfetto exits earlier, this job is cancelled
            // before it kills anything.
            val stopPerfettoJob = launch {
                replayJob.join()
                // Keeps stopping Perfetto until its process exits.
                while (true) {
                    stopPerfetto()
                    delay(PERFETTO_STOP_RETRY_INTERVAL)
                }
            }
            device.connection.waitForProcessExit(perfettoPid)
            stopPerfettoJob.cancel()
        }
        // NotRunning lets retrieveTrace proceed and keeps restoreDevice from killing Perfetto
        // again.
        perfettoState.set(PerfettoProcessState.NotRunning)
    }

    // This helper ends its trace through awaitTrace, so stop() always throws.
    override suspend fun stop() {
        error("Unexpected call to stop()")
    }

    // Needs startActivity to have run and, with a benchmark, awaitTrace to have returned; await
    // rethrows the replay's own failure. With frameScreenshot on, the screenshot is returned.
    // Otherwise a RenderDocLayer task returns the RenderDoc capture, and with neither, whatever
    // retrieveTraceHook returns.
    override suspend fun retrieveTrace(localOutputDir: File): File {
        val replayJob = checkNotNull(replay) { "startActivity() must be called before retrieveTrace()" }
        // Without a benchmark, perfettoState stays NotRunning, so this check passes.
        check(perfettoState.get() == PerfettoProcessState.NotRunning) {
            "awaitTrace() must return before retrieveTrace()"
        }
        try {
            replayJob.await()
        } catch (failure: CancellationException) {
            // A cancelled replay is reported as a failure, unless this coroutine itself was cancelled.
            currentCoroutineContext().ensureActive()
            // For example, a cancellation whose cause chain ends in "timeout" becomes "The replay
            // did not finish: timeout".
            throw IllegalStateException("The replay did not finish: ${failure.rootCauseMessage()}", failure)
        }
        if (!options.frameScreenshot) {
            if (options.tasks.any { it is RenderDocLayer }) {
                val localRenderDocFile = localOutputDir.toPath()
                    .resolve(
                        FrameReplayFiles.renderDocResultFileName(
                            options.hostCapture.toFile(),
                            "renderdoc",
                        )
                    )
                // Pulls the capture, then deletes it from the device.
                retrieveRenderDocCapture(localRenderDocFile)
                return localRenderDocFile.toFile()
            }
            return options.retrieveTraceHook(localOutputDir, device, options.hostCapture)
        }
        val localScreenshotPath = localOutputDir.toPath()
            .resolve(FrameReplayFiles.screenshotFileName(options.hostCapture.toFile()))
        pullScreenshots(screenshotPaths, localScreenshotPath)
        return localScreenshotPath.toFile()
    }

    // Runs under NonCancellable, so a cancelled caller still restores the device. The whole
    // restore is bounded by cleanupTimeout, and running out of time is only logged. The GPU data
    // producer is stopped afterwards on every path, and only if it was started.
    override suspend fun cleanup() = withContext(NonCancellable) {
        val cleanupTimeout = options.cleanupTimeout
        try {
            val cleanedUp = withTimeoutOrNull(cleanupTimeout) {
                restoreDevice()
            }
            if (cleanedUp == null) {
                logger.warning(
                    "Timed out after %s restoring device %s after a replay",
                    cleanupTimeout,
                    device.id,
                )
            }
        } catch (t: Throwable) {
            // A failed restore still stops the producer before the failure is rethrown.
            if (gpuDataProducerStarted.getAndSet(false)) {
                // Its own failure is only logged, so the restore failure t is the one rethrown.
                runCatchingCancellable { gpuDataProducer.stop(device.connection) }
                    .onFailure {
                        logger.warning(
                            "Failed to stop the GPU data producer on %s: %s",
                            device.id,
                            it,
                        )
                    }
            }
            throw t
        }
        // Also reached after a timeout, so the producer is stopped even when restoreDevice did not
        // finish.
        if (gpuDataProducerStarted.getAndSet(false)) {
            runCatchingCancellable { gpuDataProducer.stop(device.connection) }
                .onFailure {
                    logger.warning("Failed to stop the GPU data producer on %s: %s", device.id, it)
                }
        }
    }

    /**
     * Applies the device cleanup steps independently, so one that exceeds its own bound cannot
     * prevent the following steps from running.
     */
    internal suspend fun restoreDevice() {
        // Cancelling captureScope's job ends the replay and its logcat listener. The join waits at
        // most 3 s, and a timeout does not keep the next steps from running.
        val captureJob = captureScope.coroutineContext.job
        captureJob.cancel()
        withTimeoutOrNull(DEVICE_CLEANUP_STEP_TIMEOUT) { captureJob.join() }

        // Kills Perfetto only when startTrace reached Starting and awaitTrace did not see it exit;
        // the state is reset in the same step.
        if (perfettoState.getAndSet(PerfettoProcessState.NotRunning) !=
                PerfettoProcessState.NotRunning) {
            val perfettoStopped = withTimeoutOrNull(DEVICE_CLEANUP_STEP_TIMEOUT) {
                stopPerfetto()
            }
            if (perfettoStopped == null) {
                logger.warning(
                    "Timed out after %s stopping Perfetto on %s",
                    DEVICE_CLEANUP_STEP_TIMEOUT,
                    device.id,
                )
            }
        }

        if (replayAppStarted) {
            val appStopped = withTimeoutOrNull(DEVICE_CLEANUP_STEP_TIMEOUT) {
                // A failed stop is logged inside the bound; only running out of the bound gives
                // null.
                runCatchingCancellable { device.connection.stopPackage(GFXR_PACKAGE_NAME) }
                    .onFailure { logger.warning("Failed to stop the replay app on %s: %s", device.id, it) }
            }
            if (appStopped == null) {
                logger.warning(
                    "Timed out after %s stopping the replay app on %s",
                    DEVICE_CLEANUP_STEP_TIMEOUT,
                    device.id,
                )
            }
        }

        // The registered undo steps run last and are bounded only by cleanup's overall timeout.
        cleanupTasks.run()
    }

    // Kills by process name. Failures are dropped: awaitTrace tries again, and startTrace and
    // restoreDevice go on.
    private suspend fun stopPerfetto() {
        runCatchingCancellable { device.connection.killProcess("perfetto") }
    }

    // The delete step is registered before the push, so a partly pushed file is removed on
    // cleanup. A failed push is logged and rethrown, which fails setUpDevice.
    private suspend fun pushWarmupSpv() {
        logger.info("Copying warmup.spv from host to device %s via proxy", device.id)
        cleanupTasks.add {
            device.connection.deletePackageFile(
                GFXR_PACKAGE_NAME,
                WARMUP_RELATIVE_PATH,
                currentUserId
            )
        }
        try {
            DeviceConnectionUtils.pushPackageFile(
                device.connection,
                warmupSpvPath,
                GFXR_PACKAGE_NAME,
                currentUserId,
                WARMUP_RELATIVE_PATH
            )
        } catch (e: Exception) {
            logger.warning("Failed to push warmup.spv to package storage: %s", e)
            throw e
        }
    }

    // The same pattern as pushWarmupSpv, with the capture going to cache/capture.gfxr.
    private suspend fun pushCapture(capturePaths: CapturePaths) {
        logger.info("Copying capture from host to device %s via proxy", device.id)
        cleanupTasks.add {
            device.connection.deletePackageFile(
                GFXR_PACKAGE_NAME,
                capturePaths.applicationFile,
                currentUserId
            )
        }
        try {
            DeviceConnectionUtils.pushPackageFile(
                device.connection,
                capturePaths.hostFile,
                GFXR_PACKAGE_NAME,
                currentUserId,
                capturePaths.applicationFile,
            )
        } catch (e: Exception) {
            logger.warning("Failed to push capture to package storage: %s", e)
            throw e
        }
    }

    // Pulls the first file listed when several match, and throws when none match. The captures are
    // deleted afterwards, so a later run cannot pull this one.
    private suspend fun retrieveRenderDocCapture(hostFilePath: Path) {
        // The `files/` directory holds the RenderDoc capture.
        val files = device.connection.listPackageFiles(
            GFXR_PACKAGE_NAME,
            "files/gfxrecon_renderdoc_capture*.rdc",
            currentUserId
        )
        if (files.isEmpty()) {
            throw Exception("RenderDoc capture file not found on device internal storage")
        }
        val relativeFilePath = files.first()
        DeviceConnectionUtils.pullPackageFile(
            device.connection,
            GFXR_PACKAGE_NAME,
            currentUserId,
            relativeFilePath,
            hostFile = hostFilePath,
            isText = false
        )
        RenderDocLayer.deleteCaptures(device.connection, currentUserId)
    }

    private suspend fun pullScreenshots(
        screenshotPaths: ScreenshotPaths,
        hostFilePath: Path,
    ) {
        // Pulled as binary, into the path that retrieveTrace returns.
        DeviceConnectionUtils.pullPackageFile(
            device.connection,
            GFXR_PACKAGE_NAME,
            currentUserId,
            screenshotPaths.applicationFile,
            hostFilePath,
            isText = false
        )
    }

    // applicationFile is relative to the replay package's storage; hostFile is the capture on this
    // machine.
    private data class CapturePaths(val applicationFile: String, val hostFile: Path)

    private data class ScreenshotPaths(val applicationDir: String) {
        /**
         * For example, applicationDir "cache" gives "cache/sherlock_frame_1.png", the name this
         * helper expects for frame 1 with the prefix and png format it passes.
         */
        val applicationFile = "$applicationDir/${SCREENSHOT_PREFIX}_frame_1.png"
    }
}
