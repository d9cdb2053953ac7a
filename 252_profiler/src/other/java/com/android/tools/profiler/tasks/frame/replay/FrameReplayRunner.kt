package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.core.RecordingHelper
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.tools.profiler.tasks.system.gpu.GpuDataProducer
import com.android.utils.ILogger
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Replays a capture on [device] and stores the task's derived artifact in [FrameReplayFiles].
 *
 * A replay goes through the [RecordingHelper]:
 * 1. sets up the device
 * 2. starts the trace
 * 3. starts the replayer activity
 * 4. waits for the launch
 * 5. waits for the trace to end
 * 6. pulls the trace onto the host.
 *
 * Replays run one at a time. When a capture is not a file, [run] throws [IllegalArgumentException].
 */
class FrameReplayRunner private constructor(
    /** The connected device the runner replays captures on. */
    val device: ReplayDevice,
    private val cleanupTimeout: Duration,
    private val recordingHelperFactory: (GfxrReplayOptions) -> RecordingHelper,
) {
  val logger: ILogger = ProfilerLogManager.getLogger(FrameReplayRunner::class.java.name)

  /**
   * Serialises every run on this runner so only one replay drives the device at a time. Mutex is
   * not reentrant, so calling run from inside a run would suspend forever.
   */
  private val replayMutex = Mutex()

  constructor(
      device: ReplayDevice,
      scope: CoroutineScope,
      gpuDataProducer: GpuDataProducer,
      warmupSpvPath: Path,
      cleanupTimeout: Duration,
      replayLaunchDispatcher: CoroutineDispatcher = Dispatchers.Default,
  ) : this(
      device,
      cleanupTimeout,
      { options ->
        GfxrReplayHelper(
            device,
            options,
            scope,
            gpuDataProducer,
            warmupSpvPath,
            replayLaunchDispatcher,
        )
      },
  )

  /**
   * Replays [capture] for [taskKind]'s derived artifact, waiting at most [timeout], and stores it at
   * [FrameReplayFiles.artifactFile], which the call returns.
   *
   * For a benchmark task, files derived from an earlier artifact are deleted before the new one is
   * stored.
   */
  suspend fun run(capture: File, taskKind: TaskKind, timeout: Duration): File =
      replayMutex.withLock {
        val target = FrameReplayFiles.artifactFile(capture, taskKind)
        var staging: File? = null
        try {
          // Each run pulls the trace into a fresh directory inside the capture's cache directory.
          val outputDir =
              withContext(Dispatchers.IO) {
                // Throws IllegalArgumentException before any directory is created, so staging
                // stays null and nothing needs deleting.
                require(capture.isFile) { "Capture $capture does not exist or is not a file." }
                val cacheDir = Files.createDirectories(FrameReplayFiles.cacheDir(capture).toPath())
                // Assigned here so the finally block can remove the directory if any later step
                // fails.
                Files.createTempDirectory(cacheDir, ".replay-").toFile().also { staging = it }
              }
          val replayed = replay(capture, taskKind, outputDir!!, timeout)
          withContext(Dispatchers.IO) {
            // Checked before any stale file is deleted, so a failed or empty replay leaves the
            // previous artifact and its derived files in place.
            check(replayed.isFile && replayed.length() > 0) {
              "The replay for '${taskKind.displayName}' produced no artifact."
            }
            if (taskKind.benchmarkReplayKind != null) {
              // Files derived from a previous benchmark artifact are stale now.
              FrameReplayFiles.benchmarkDerivedFiles(target).forEach { stale ->
                Files.deleteIfExists(stale.toPath())
              }
            }
            Files.createDirectories(target.parentFile.toPath())
            moveReplacing(replayed.toPath(), target.toPath())
          }
          target
        } finally {
          // The staging directory is removed even when the job was cancelled.
          staging?.let { staged ->
            withContext(NonCancellable + Dispatchers.IO) {
              // deleteRecursively returns false on a partial failure. That is only logged so it
              // does not override the returned artifact.
              if (!staged.deleteRecursively()) {
                logger.warning("Failed to delete the replay staging directory %s", staged)
              }
            }
          }
        }
      }

  /**
   * Replays [capture] on the device for [taskKind] and pulls its trace into [outputDir]. The device
   * is restored via [RecordingHelper.cleanup] on every outcome.
   */
  private suspend fun replay(
      capture: File,
      taskKind: TaskKind,
      outputDir: File,
      timeout: Duration,
  ): File {
    val options =
        GfxrReplayOptions.forKind(
            capture.toPath(),
            taskKind.replayKind,
            timeout = timeout,
            cleanupTimeout = cleanupTimeout,
        )
    val helper = recordingHelperFactory(options)
    val taskName = taskKind.displayName
    try {
      // withTimeoutOrNull yields null on timeout instead of throwing, and checkNotNull turns that
      // into an IllegalStateException.
      return checkNotNull(
          withTimeoutOrNull(timeout) {
            helper.setUpDevice()
            helper.startTrace()
            helper.startActivity()
            helper.awaitLaunch()
            helper.awaitTrace()
            helper.retrieveTrace(outputDir)
          }
      ) {
        "Timed out after $timeout waiting for the replay for '$taskName' to finish."
      }
    } catch (failure: CancellationException) {
      // A cancellation that did not come from this job is a failure of the replay itself.
      currentCoroutineContext().ensureActive()
      // The cancellation is wrapped so callers do not take a foreign cancellation as the
      // cancellation of their own coroutine.
      throw IllegalStateException("The replay for '$taskName' failed: ${rootCauseMessage(failure)}", failure)
    } finally {
      // Restores the device on every outcome, even after cancellation.
      withContext(NonCancellable) {
        try {
          // Cleanup failures are only logged, so they never hide the replay's own result or
          // exception.
          helper.cleanup()
        } catch (failure: Exception) {
          logger.warning("Failed to restore device %s after a replay: %s", device.id, failure)
        }
      }
    }
  }

  /** Moves [source] onto [target], replacing an existing file; atomically when the file system allows. */
  @Throws(IOException::class)
  private fun moveReplacing(source: Path, target: Path) {
    try {
      try {
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } catch (unsupported: AtomicMoveNotSupportedException) {
        // Some file systems do not support an atomic move; this falls back to a plain replacing
        // move.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
      }
    } catch (failure: IOException) {
      // The original exception is kept as the cause.
      throw IOException("Failed to save the replay artifact to $target: ${failure.message}", failure)
    }
  }
}
