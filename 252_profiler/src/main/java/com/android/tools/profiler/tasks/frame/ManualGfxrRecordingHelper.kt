/*
 * Drives one manually triggered GFXR frame capture on a device through the RecordingHelper steps.
 * setUpDevice turns on the GPU debug layer for the target package and sets the gfxrecon
 * properties, registering every change in cleanupTasks so cleanup can undo it. startActivity
 * restarts the app and starts a logcat listener whose finish message completes captureFile.
 * awaitTrace then flips the trigger property and waits for that result, and retrieveTrace pulls
 * the file with a metadata.json into the output directory. The calls must run in this order,
 * because each one reads lateinit fields that an earlier one sets.
 */
package com.android.tools.profiler.tasks.frame

import com.android.tools.profiler.core.CaptureOptions
import com.android.tools.profiler.core.CleanupTasks
import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.core.metadata.RecordingMetadata
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.deviceconnection.DeviceConnectionUtils
import com.android.tools.profiler.deviceconnection.restoreGlobalSetting
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.utils.FileUtils
import com.android.tools.profiler.utils.LogcatListener
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** A helper to manage the full lifecycle of a manually triggered GFXR recording. */
class ManualGfxrRecordingHelper(
  private val deviceConnection: DeviceConnection,
  private val options: FrameProfilerCaptureOptions,
  private val metadata: RecordingMetadata,
  scope: CoroutineScope,
) : RecordingHelper {
  private val logger = ProfilerLogManager.getLogger<ManualGfxrRecordingHelper>()

  private val cleanupTasks = CleanupTasks()

  private val captureDirectoryRelative = "files/apa-recordings"
  /**
   * Creation time in milliseconds, used as the capture file name so each helper instance writes
   * its own file.
   */
  private val captureId = System.currentTimeMillis().toString()
  /**
   * Set in setUpDevice; captureUserId is also set there and logcatListener in startActivity, so
   * reading any of them earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var expectedFileOnDevice: String
  private lateinit var captureUserId: String
  private lateinit var logcatListener: LogcatListener
  private val captureExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    logger.error(throwable, "Exception in capture scope")
  }
  /**
   * The SupervisorJob is a child of the caller's Job, so cancelling the caller cancels this scope,
   * while a failing child neither cancels its siblings nor the caller; uncaught errors are only
   * logged.
   */
  private val captureScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + captureExceptionHandler)
  /**
   * Tied to captureScope's Job, so cancelling the scope in cleanup also cancels this deferred, and
   * any pending await throws CancellationException.
   */
  private val captureFile = CompletableDeferred<String>(captureScope.coroutineContext[Job])

  override suspend fun setUpDevice() {
    val packageName = options.launchTarget.packageName
    val captureFilePrefix = "$captureDirectoryRelative/$captureId"

    // Rejected before any device state changes, so nothing needs restoring on this path.
    if (options.startTrigger !is CaptureOptions.StartTrigger.Manual) {
      throw UnsupportedOperationException("Only manual starts supported for now.")
    }
    expectedFileOnDevice = FrameFileUtils.gfxrFileName("${captureFilePrefix}$TRIM_TRIGGER_SUFFIX")
    check(options.endTrigger is CaptureOptions.EndTrigger.AfterFrames)

    deviceConnection.wake()
    deviceConnection.unlock()

    // Each setting's previous value is read first, so cleanup puts back what the device had rather
    // than clearing it.
    setGlobalSettingAndRegisterRestore(ENABLE_GPU_DEBUG_LAYERS, "1")
    setGlobalSettingAndRegisterRestore(GPU_DEBUG_APP, packageName)
    setGlobalSettingAndRegisterRestore(GPU_DEBUG_LAYERS, GFXR_DEBUG_LAYER)
    setGlobalSettingAndRegisterRestore(GPU_DEBUG_LAYER_APP, "com.lunarg.gfxreconstruct.replay")

    deviceConnection.setProperty(GFXR_TIMESTAMP_PROPERTY, "0")
    cleanupTasks.add({ deviceConnection.clearProperty(GFXR_TIMESTAMP_PROPERTY) })

    // Needed for the package directory calls below and for the later pull in retrieveTrace.
    captureUserId = deviceConnection.getCurrentUser()

    // Start from an empty capture directory.
    deviceConnection.deletePackageDirectory(packageName, captureDirectoryRelative, captureUserId)
    deviceConnection.makePackageDirectory(packageName, captureDirectoryRelative, captureUserId)
    cleanupTasks.add({ deviceConnection.deletePackageDirectory(packageName, captureDirectoryRelative, captureUserId) })

    // The escaped dollar sign puts the literal text ${InternalDataPath} into the property instead
    // of a Kotlin interpolation.
    val parameterCaptureFile = "\${InternalDataPath}/$captureDirectoryRelative/$captureId.gfxr"
    deviceConnection.setProperty(GFXR_CAPTURE_FILE_PROPERTY, parameterCaptureFile)
    cleanupTasks.add({ deviceConnection.clearProperty(GFXR_CAPTURE_FILE_PROPERTY) })

    // Held at false so recording only begins once awaitTrace sets it to true.
    deviceConnection.setProperty(GFXR_CAPTURE_TRIGGER_PROPERTY, "false")
    cleanupTasks.add({ deviceConnection.clearProperty(GFXR_CAPTURE_TRIGGER_PROPERTY) })

    // The check above makes the end trigger AfterFrames here.
    val frameCount = options.endTrigger.frameCount
    // For example, a frameCount of 5 is written as the string "5".
    deviceConnection.setProperty(GFXR_CAPTURE_TRIGGER_FRAMES_PROPERTY, frameCount.toString())
    cleanupTasks.add({ deviceConnection.clearProperty(GFXR_CAPTURE_TRIGGER_FRAMES_PROPERTY) })
  }

  /**
   * Overrides a device-wide setting and registers tasks to restore the original value on cleanup.
   */
  private suspend fun setGlobalSettingAndRegisterRestore(key: String, value: String) {
    val original = deviceConnection.getGlobalSetting(key)
    deviceConnection.setGlobalSetting(key, value)
    cleanupTasks.add({ deviceConnection.restoreGlobalSetting(key, original) })
  }

  override suspend fun startActivity() {
    // Stop the package if it's already running, to ensure a fresh start.
    val packageName = options.launchTarget.packageName
    // stopPackage alone may return before the process exits, so the loop below polls every 100 ms
    // and fails with TimeoutCancellationException if the app is still running after 2 seconds.
    deviceConnection.stopPackage(packageName)

    // Ensure the package is gone before we attempt to start a new activity.
    withTimeout(2.seconds) {
      while (deviceConnection.isPackageRunning(options.launchTarget.packageName)) {
        delay(100.milliseconds)
      }
    }

    // Created before the activity is launched, so it is already listening when the app starts
    // logging.
    logcatListener = LogcatListener(deviceConnection, options.launchTarget.packageName, captureScope)
    // Completes captureFile with the expected device path once the finish message appears;
    // cancellation is passed on to captureFile and rethrown, and any other error fails captureFile
    // without being rethrown.
    val waiterJob = captureScope.launch {
      try {
        logcatListener.waitFor(GFXR_FINISH_RECORDING_LOG, Duration.INFINITE)
        captureFile.complete(expectedFileOnDevice)
      } catch (exception: CancellationException) {
        captureFile.cancel(exception)
        throw exception
      } catch (exception: Exception) {
        captureFile.completeExceptionally(exception)
      }
    }
    // Covers the listener ending without the waiter finishing: a real failure fails captureFile
    // with that cause, and a normal end before completion fails it with an UNKNOWN
    // RecordingException, so awaiters never hang; a cancelled listener is left to the cancellation
    // path.
    logcatListener.listenerJob.invokeOnCompletion { cause ->
      if (cause != null && cause !is CancellationException) {
        captureFile.completeExceptionally(cause)
        waiterJob.cancel(CancellationException("LogcatListener failed", cause))
      } else if (cause == null && !captureFile.isCompleted) {
        val exception = RecordingException(FailureReason.UNKNOWN, "Logcat stream closed before capture finished")
        captureFile.completeExceptionally(exception)
        waiterJob.cancel(CancellationException("Logcat stream closed prematurely", exception))
      }
    }

    deviceConnection.startActivity(options.launchTarget.packageName, options.launchTarget.activity, options.launchTarget.additionalArgs)
  }

  override suspend fun startTrace() {
    // No-op for manual start.
    // The start and end conditions are set in setUpDevice.
  }

  override suspend fun awaitTrace() {
    // Setting this to true starts the capture, which ends after the frame count set in
    // setUpDevice.
    deviceConnection.setProperty(GFXR_CAPTURE_TRIGGER_PROPERTY, "true")

    try {
      // The listener reports a missed deadline as TimeoutCancellationException, which is turned
      // into a RecordingException that names the cause.
      logcatListener.waitFor(GFXR_START_RECORDING_LOG, 5.seconds)
    } catch (exception: TimeoutCancellationException) {
      throw RecordingException(
        FailureReason.GFXR_START_NOT_DETECTED,
        "GFXR log not detected. Ensure the target application is running and uses Vulkan.",
        exception,
      )
    }

    // Suspends until the finish message completes captureFile, and rethrows the failure if the
    // listener failed first.
    captureFile.await()
  }

  override suspend fun stop() {
    // This flow ends by frame count, so the caller is not expected to stop it.
    throw IllegalStateException("Unexpected call to stop()")
  }

  override suspend fun retrieveTrace(localOutputDir: File): File {
    val traceFileName = FrameFileUtils.gfxrFileName(options.outputFilePrefix)
    // Waiting here makes retrieval fail the same way the capture did.
    val expectedFileOnDevicePath = captureFile.await()

    // If the pull fails, the temp directory is deleted before the error is rethrown.
    val tempDir = Files.createTempDirectory("apa_").toFile()
    try {
      val packageName = options.launchTarget.packageName
      val path = tempDir.toPath().resolve(traceFileName)
      DeviceConnectionUtils.pullPackageFile(deviceConnection, packageName, captureUserId, expectedFileOnDevicePath, path, false)
    } catch (exception: Throwable) {
      tempDir.deleteRecursively()
      throw exception
    }

    // Returns, for example, localOutputDir/<prefix>/ followed by the gfxr name made from the same
    // prefix; the finally block removes the temp copy whether copying succeeds or fails.
    return try {
      tempDir.resolve("metadata.json").writeText(RecordingMetadata.toJsonString(metadata))

      val finalOutputDirectory = localOutputDir.resolve(options.outputFilePrefix)
      FileUtils.copyDir(tempDir.toPath(), finalOutputDirectory.toPath())

      finalOutputDirectory.resolve(traceFileName)
    } finally {
      tempDir.deleteRecursively()
    }
  }

  override suspend fun cleanup() {
    // Cancelling first stops the listener and waiter before the device settings and properties are
    // restored.
    captureScope.cancel()
    cleanupTasks.run()
  }

  internal companion object {
    private const val ENABLE_GPU_DEBUG_LAYERS = "enable_gpu_debug_layers"
    private const val GPU_DEBUG_LAYERS = "gpu_debug_layers"
    private const val GPU_DEBUG_APP = "gpu_debug_app"
    private const val GPU_DEBUG_LAYER_APP = "gpu_debug_layer_app"
    private const val GFXR_DEBUG_LAYER = "VK_LAYER_LUNARG_gfxreconstruct"

    private const val GFXR_CAPTURE_FILE_PROPERTY = "debug.gfxrecon.capture_file"

    private const val GFXR_TIMESTAMP_PROPERTY = "debug.gfxrecon.capture_file_timestamp"

    private const val GFXR_CAPTURE_TRIGGER_PROPERTY = "debug.gfxrecon.capture_android_trigger"

    private const val GFXR_CAPTURE_TRIGGER_FRAMES_PROPERTY = "debug.gfxrecon.capture_trigger_frames"

    private const val TRIM_TRIGGER_SUFFIX = "_trim_trigger"

    /**
     * Logcat texts the listener matches to detect the start and the end of recording.
     */
    private const val GFXR_START_RECORDING_LOG = "Recording graphics API capture to"
    private const val GFXR_FINISH_RECORDING_LOG = "Finished recording graphics API capture"
  }
}
