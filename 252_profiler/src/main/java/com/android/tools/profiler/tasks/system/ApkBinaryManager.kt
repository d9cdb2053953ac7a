package com.android.tools.profiler.tasks.system

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

open class ApkBinaryManager(
  protected val scope: CoroutineScope,
  private val binaryName: String
) {
  private val LOG = ProfilerLogManager.getLogger(javaClass.name)

  private val deviceMutexes = ConcurrentHashMap<String, Mutex>()

  /**
   * Counts ongoing invocations of [start] per [DeviceConnection].
   */
  private val ongoingRequests = ConcurrentHashMap<String, Int>()

  /**
   * Jobs running the binary, per device id.
   */
  private val binaryRuns = ConcurrentHashMap<String, Job>()

  /**
   * For binaryName "foo" this is "/data/local/tmp/foo".
   */
  protected val binaryOnDevicePath = TEMP_DIR + binaryName

  /**
   * computeIfAbsent is atomic, so start and stop on the same device id always share one Mutex,
   * which serializes the counter and the launches.
   */
  private fun mutexFor(connection: DeviceConnection) = deviceMutexes.computeIfAbsent(connection.deviceId) { Mutex() }

  /**
   * Increments the ongoing requests counter.
   *
   * On a first invocation against the [DeviceConnection], or when the previous run is no longer active,
   * launches the binary and its death watching job.
   *
   * @throws Throwable
   */
  open suspend fun start(connection: DeviceConnection) = mutexFor(connection).withLock {
    val requests = ongoingRequests[connection.deviceId] ?: 0
    // A run that has ended is relaunched even while other requests hold the counter, so every
    // start leaves a live run behind it.
    if (requests == 0 || binaryRuns[connection.deviceId]?.isActive != true) {
      startBinary(connection)
    }
    // The count goes up even when startBinary only logged a failure, so each start still needs a
    // matching stop.
    ongoingRequests[connection.deviceId] = requests + 1
  }

  /**
   * Decrements the ongoing requests counter.
   *
   * If it hits `0` the binary is stopped and deleted.
   *
   * @throws Throwable
   */
  open suspend fun stop(connection: DeviceConnection): Unit = withContext(NonCancellable) {
    mutexFor(connection).withLock {
      val requests = ongoingRequests[connection.deviceId]
      if (requests == null) {
        LOG.warning("Stopping $binaryName is requested, but there's no ongoing launches")
      }
      else if (requests == 1) {
        // The entry is removed rather than set to zero, so null means no ongoing requests and an
        // unmatched stop only warns.
        ongoingRequests.remove(connection.deviceId)
        stopBinary(connection)
      }
      else {
        ongoingRequests[connection.deviceId] = requests - 1
      }
    }
  }

  /**
   * Starts the binary. If an error occurs during the extraction or the launching of the binary,
   * the error is logged but we do not propagate the error.
   */
  protected open suspend fun startBinary(connection: DeviceConnection) {
    try {
      try {
        // Clears any process or file left by an earlier run before extracting again.
        stopAndDeleteBinary(connection)
        extractBinary(connection)
        launchBinaryProcess(connection, binaryOnDevicePath)
      }
      catch (e: CancellationException) {
        // Cancellation is handled below, not logged as a failure.
        throw e
      }
      catch (e: Exception) {
        LOG.error(e, "Unexpected error extracting $binaryName")
      }
    }
    catch (e: CancellationException) {
      // Cleanup runs non-cancellable because the caller is already cancelled, so a partly
      // extracted binary or half-launched run is still removed before the cancellation is
      // rethrown.
      withContext(NonCancellable) {
        stopAndDeleteBinary(connection)
      }
      throw e
    }
  }

  /**
   * Stops the binary. If an error occurs while trying to stop or delete the binary, the error is
   * logged but we do not propagate the error.
   */
  protected open suspend fun stopBinary(connection: DeviceConnection) {
    stopAndDeleteBinary(connection)
  }

  /**
   * Launches the binary in [scope] and waits for it to exit.
   *
   * When the run fails, log it.
   */
  protected fun launchBinaryProcess(connection: DeviceConnection, binaryPath: String) {
    // Launched in scope rather than the caller's coroutine, so the run outlives start.
    binaryRuns[connection.deviceId] = scope.launch {
      try {
        connection.executeBinary(binaryPath, SIGTERM_EXIT_CODES)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        LOG.warning("$binaryName exited unexpectedly (%s)", e.message ?: e)
      }
    }
  }

  /**
   * Cancels the run of the binary on the device, if any, and waits for it to finish.
   */
  protected suspend fun cancelBinaryRun(connection: DeviceConnection) {
    binaryRuns.remove(connection.deviceId)?.cancelAndJoin()
  }

  /**
   * Extracts the binary from the profiler helper app APK into a temporary directory.
   *
   * @throws Throwable on failures to find the APK or on failure to extract the executable from the APK.
   */
  private suspend fun extractBinary(connection: DeviceConnection) {
    val abi = connection.getCpuAbi()
    val sherlockApkPath = connection.getApkPath("com.google.androidperformanceanalyzer")
                          ?: error("The profiler helper app (com.google.androidperformanceanalyzer) is not installed")
    connection.extractExecutableFromZip(sherlockApkPath, "assets/$abi/$binaryName", TEMP_DIR)
  }

  /**
   * Stops an existing binaryName process (if any), and deletes the binary. This method is best effort, and
   * will not throw an error if the cleanup fails.
   */
  internal suspend fun stopAndDeleteBinary(connection: DeviceConnection) {
    cancelBinaryRun(connection)
    try {
      connection.killProcess(binaryOnDevicePath)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.warning("Could not stop $binaryName (%s)", e.message ?: e)
    }
    try {
      connection.deleteFile(binaryOnDevicePath)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      LOG.warning("Could not delete $binaryName (%s)", e.message ?: e)
    }
  }

  companion object {
    /* Default location to push the extracted binary files on device. */
    const val TEMP_DIR = "/data/local/tmp/"

    /* Exit codes of the binary that are accepted after it gets the SIGTERM signal. */
    internal val SIGTERM_EXIT_CODES = setOf(0, 143)
  }
}
