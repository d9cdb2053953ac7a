/*
 * Replays a recorded sensor session to a consumer in real time, scaled by a speed multiplier, with
 * play, pause, slider seeking and throttled progress callbacks. Control methods change state that
 * the coroutines read back on uiContext. Playback launches one job that holds operationMutex, may
 * first dispatch an aggregated snapshot, then waits for each record using ActivePlaybackTiming,
 * batches fixed-size records and flushes them. A paused seek launches a separate job under the
 * same mutex that dispatches one aggregated record. Each coroutine captures its own identity (the
 * playbackJob reference or a seekSequence value) and does nothing once a newer operation has
 * replaced it.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import com.android.tools.idea.io.grpc.StatusException
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.intellij.openapi.diagnostic.thisLogger
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.comparisons.maxOf
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

/**
 * Manages the replay state machine for sensor session playback: play, pause, seek, and speed control.
 *
 * This class owns all playback-related mutable state (current position, playback job, timing,
 * speed, seek bookkeeping) and the coordination logic that uses a [Mutex] to serialize access
 * between seeking and playback paths. The host component interacts through control methods and
 * receives progress callbacks.
 */
internal class SensorSessionPlayer(
  private val scope: CoroutineScope,
  private val uiContext: CoroutineContext,
  private val dispatchRecord: suspend (SensorSession.SensorRecord, SensorSession.SessionMetadata) -> Unit,
  private val isSliderAdjusting: () -> Boolean,
  private val onProgressChanged: (position: Duration, duration: Duration, updateSlider: Boolean) -> Unit,
  private val onPlaybackStateChanged: () -> Unit,
  private val onStateModified: () -> Unit,
  private val onClearError: () -> Unit,
  private val onError: (message: String) -> Unit,
) {

  companion object {
    /**
     * Upper bound of the slider range, which runs from 0 to SLIDER_MAX.
     */
    const val SLIDER_MAX = 1000

    /**
     * About one frame; used both to throttle progress callbacks and to decide whether pending
     * records are flushed before a sleep.
     */
    private val UI_UPDATE_INTERVAL = 16.milliseconds

    /** Formats playback progress for display as "current / total". */
    fun formatTimeProgress(current: Duration, total: Duration): String =
      "${SensorSessionAccumulator.formatDuration(current)} / ${SensorSessionAccumulator.formatDuration(total)}"

    /** Maps a slider value proportionally to a duration. */
    fun sliderValueToPosition(sliderValue: Int, duration: Duration): Duration {
      // A non-positive duration maps every slider value to zero.
      if (!duration.isPositive()) return Duration.ZERO
      // Out-of-range values are clamped first, so slider 250 on an 8 s session gives 8 s × 0.25 =
      // 2 s, and 1500 gives the full 8 s.
      return duration * (sliderValue.coerceIn(0, SLIDER_MAX).toDouble() / SLIDER_MAX)
    }

    fun positionToSliderValue(position: Duration, duration: Duration): Int {
      if (!duration.isPositive()) return 0
      // The position is clamped into the session, so 2 s of 8 s gives 0.25 × 1000 = 250, and 9 s
      // of 8 s gives 1000.
      return ((position.coerceIn(Duration.ZERO, duration) / duration) * SLIDER_MAX).roundToInt()
    }
  }

  /**
   * Serializes the seek and playback coroutines so an aggregated snapshot and a record stream
   * never interleave their dispatches.
   */
  private val operationMutex = Mutex()
  private var currentPosition: Duration = Duration.ZERO
  /**
   * True after a seek to a positive position whose snapshot has not been dispatched yet;
   * startPlayback then dispatches the aggregate before streaming.
   */
  private var needsSeekAggregateOnPlay = false
  /**
   * Bumped by every selection and slider change; a seek job compares the value it captured against
   * this one to drop stale results.
   */
  private var seekSequence = 0L

  /**
   * The running coroutine compares itself against this reference; clearing or replacing it makes
   * the record loop return STOP.
   */
  private var playbackJob: Job? = null
  private var activePlaybackTiming: ActivePlaybackTiming? = null
  /**
   * Set while the slider is dragged during playback, so isPlaying stays true and releasing the
   * slider restarts playback.
   */
  private var resumePlaybackAfterAdjusting = false
  private var seekJob: Job? = null

  var selectedSession: SensorSessionItem? = null
    private set

  var playbackSpeed = SensorReplaySpeed.SPEED_1X
    private set

  val isPlaying: Boolean
    get() = playbackJob != null || resumePlaybackAfterAdjusting

  /**
   * Selects a session for playback and resets position to the start.
   */
  fun selectSession(session: SensorSessionItem?) {
    selectedSession = session
    // Bumping the sequence makes any in-flight seek skip its dispatch.
    currentPosition = Duration.ZERO
    needsSeekAggregateOnPlay = false
    seekSequence++
    seekJob?.cancel()
  }

  fun setSpeed(speed: SensorReplaySpeed) {
    playbackSpeed = speed
    // A running timing re-anchors at the new speed; otherwise the next startPlayback reads
    // playbackSpeed.
    activePlaybackTiming?.updateSpeed(speed.multiplier)
  }

  /**
   * Handles slider value changes by seeking to the corresponding position.
   */
  fun onSliderChanged(sliderValue: Int, valueIsAdjusting: Boolean) {
    val session = selectedSession ?: return
    currentPosition = sliderValueToPosition(sliderValue, session.duration)
    // Position zero needs no aggregated snapshot before playing.
    needsSeekAggregateOnPlay = currentPosition.isPositive()
    val seq = ++seekSequence
    // updateSlider is false because the slider itself produced this value.
    onProgressChanged(currentPosition, session.duration, false)
    if (valueIsAdjusting) {
      seekJob?.cancel()
      // Suspend playback while the user drags the slider.
      playbackJob?.let {
        // The fields are cleared before cancelling so the job's finally block sees a mismatch and
        // does not call stopPlayback, which would reset resumePlaybackAfterAdjusting.
        playbackJob = null
        activePlaybackTiming = null
        resumePlaybackAfterAdjusting = true
        it.cancel()
      }
    }
    else {
      if (isPlaying) {
        val previous = playbackJob
        playbackJob = null
        activePlaybackTiming = null
        resumePlaybackAfterAdjusting = false
        previous?.cancel()
        startPlayback(fromSeek = true)
      }
      else {
        // While paused, only the state snapshot at the new position is dispatched.
        seekToPosition(session, currentPosition, seq)
      }
    }
  }

  /**
   * Toggles between play and pause states.
   */
  fun togglePlayback() {
    if (isPlaying) pausePlayback() else startPlayback()
  }

  /**
   * Stops playback and optionally resets the position to the beginning.
   */
  fun stopPlayback(resetPosition: Boolean, cancelJob: Boolean = true) {
    val previous = playbackJob
    playbackJob = null
    activePlaybackTiming = null
    resumePlaybackAfterAdjusting = false
    // Callers inside the playback job pass cancelJob = false because they are already finishing
    // that job.
    if (cancelJob) previous?.cancel()
    if (resetPosition) {
      currentPosition = Duration.ZERO
      needsSeekAggregateOnPlay = false
      val duration = selectedSession?.duration ?: Duration.ZERO
      // Reset pushes zero to the UI with updateSlider true.
      updatePlaybackProgressUi(Duration.ZERO, duration)
    }
    onPlaybackStateChanged()
  }

  /**
   * Cancels all active jobs.
   */
  fun cancel() {
    stopPlayback(resetPosition = false)
    seekJob?.cancel()
  }

  private fun pausePlayback() {
    val timing = activePlaybackTiming
    stopPlayback(resetPosition = false)
    // Timing is not started while the job is still waiting for the mutex or aggregating; then the
    // last published position stays as it is.
    if (timing != null && timing.isStarted) {
      // The last position published to the UI acts as a floor, so pausing never moves the slider
      // backward.
      val pausedPos = timing.computePausedPosition(currentPosition)
      updatePlaybackProgressUi(pausedPos, timing.duration)
    }
  }

  // Seek to a position by aggregating all records up to that point into a single state snapshot.
  private fun seekToPosition(session: SensorSessionItem, targetOffset: Duration, seq: Long) {
    seekJob?.cancel()
    if (session.hasNoEvents) return
    onClearError()
    seekJob = scope.launch {
      operationMutex.withLock {
        try {
          val aggregated = withContext(Dispatchers.IO) { session.aggregateSeekRecord(targetOffset) }
          // A newer seek cancels this job, possibly during the IO read; this stops it before
          // anything is dispatched.
          currentCoroutineContext().ensureActive()
          if (aggregated != null) {
            // Skip the dispatch when a newer seek has been requested in the meantime.
            val isCurrentSeek = withContext(uiContext) { seekSequence == seq }
            if (!isCurrentSeek) return@withLock
            dispatchRecord(aggregated, session.metadata)
          }
          // The flag is cleared even when no aggregate exists, but only if no newer seek has been
          // requested.
          withContext(uiContext) {
            if (seekSequence == seq) {
              needsSeekAggregateOnPlay = false
              onStateModified()
            }
          }
        }
        catch (e: IOException) {
          thisLogger().warn("Unable to read sensor session '${session.path}'", e)
          showAsyncError(e.message)
        }
        catch (e: StatusException) {
          showAsyncError(e.message)
        }
        catch (e: StatusRuntimeException) {
          showAsyncError(e.message)
        }
        catch (e: EmulatorController.RetryException) {
          showAsyncError(e.message)
        }
      }
    }
  }

  private fun startPlayback(fromSeek: Boolean = false) {
    val session = selectedSession ?: return
    if (session.hasNoEvents) return
    seekJob?.cancel()
    onClearError()

    onStateModified()

    val duration = session.duration
    // With an 8 s session, after playing to 8 s a plain toggle restarts at 0, while a slider
    // release at 8 s starts at 8 s.
    val startOffset = when {
      fromSeek -> currentPosition.coerceIn(Duration.ZERO, duration)
      currentPosition > Duration.ZERO && currentPosition < duration -> currentPosition
      else -> Duration.ZERO
    }
    // A resume after pause leaves the flag false, because records up to that point were already
    // dispatched.
    val aggregateBeforeStart = startOffset.isPositive() && needsSeekAggregateOnPlay
    // Shared with the UI coroutines that schedulePlaybackProgressUiUpdate launches, hence the
    // atomic types.
    val pendingUiPosition = AtomicReference(startOffset)
    val uiUpdateScheduled = AtomicBoolean(false)

    // The clock is anchored only in timing.start(), so time spent on the mutex and aggregation
    // does not count as playback.
    val timing = ActivePlaybackTiming(startOffset, playbackSpeed.multiplier, duration)
    lateinit var job: Job
    // LAZY start lets playbackJob be assigned before the body runs; otherwise the identity check
    // in the loop could see a mismatch and stop at once.
    job = scope.launch(start = CoroutineStart.LAZY) {
      try {
        try {
          operationMutex.withLock {

            if (aggregateBeforeStart) {
              val aggregated = withContext(Dispatchers.IO) { session.aggregatePlaybackRecord(startOffset) }
              currentCoroutineContext().ensureActive()
              if (aggregated != null) {
                dispatchRecord(aggregated, session.metadata)
              }
              withContext(uiContext) {
                // Only the job that is still active may clear the flag.
                if (playbackJob === job) {
                  needsSeekAggregateOnPlay = false
                }
              }
            }
            timing.start()

            var lastUiUpdateMark: TimeMark? = null
            // Starting from now delays the first pre-sleep flush by at least one interval.
            var lastFlushMark: TimeMark? = TimeSource.Monotonic.markNow()
            var pendingSingleRecord: SensorSession.SensorRecord? = null
            var pendingAggregateBuilder: SensorSession.SensorRecord.Builder? = null

            // Dispatches accumulated records, updates timing to the last record's actual timestamp,
            // and throttles the slider update.
            suspend fun flushPendingRecords() {
              // A merged builder takes precedence over a single record; with neither pending there
              // is nothing to flush.
              val batch = pendingAggregateBuilder?.build() ?: pendingSingleRecord ?: return
              pendingSingleRecord = null
              pendingAggregateBuilder = null
              dispatchRecord(batch, session.metadata)

              // Use the batch's timestamp for position tracking.
              val pos = batch.timestampNs.nanoseconds.coerceIn(Duration.ZERO, duration)
              timing.onRecordDispatched(pos)

              val nowMark = TimeSource.Monotonic.markNow()
              lastFlushMark = nowMark
              // The flush mark is always updated, but a progress callback is skipped if the last
              // one was under 16 ms ago.
              if (lastUiUpdateMark != null && lastUiUpdateMark!!.elapsedNow() < UI_UPDATE_INTERVAL) return
              lastUiUpdateMark = nowMark
              schedulePlaybackProgressUiUpdate(job, pendingUiPosition, uiUpdateScheduled, pos, duration)
            }
            session.forEachPlaybackRecord(startOffset) { record ->
              var searching = true
              while (searching) {
                if (playbackJob !== job) return@forEachPlaybackRecord PlaybackRecordStatus.STOP
                val recordTimestamp = record.timestampNs.nanoseconds
                // Records the upcoming timestamp so a speed change or pause cannot report a
                // position at or past it.
                timing.setCurrentRecordTarget(recordTimestamp)
                // At 2× speed, with raw position 1 s and a record at 1.5 s, the session gap is 0.5
                // s and the wait is 250 ms.
                val (waitForRecord, actualPos) = timing.computeWaitAndProgress(recordTimestamp)
                if (waitForRecord.isPositive()) {
                  // Flush the batch before sleeping so the UI can catch up.
                  val flushMark = lastFlushMark
                  // Records stay batched across short sleeps and are flushed only when the last
                  // flush was more than one interval ago.
                  if (flushMark != null && flushMark.elapsedNow() > UI_UPDATE_INTERVAL) {
                    flushPendingRecords()
                  }
                  schedulePlaybackProgressUiUpdate(job, pendingUiPosition, uiUpdateScheduled, actualPos, duration)
                  // delay is cancellable, so pausing or seeking interrupts the sleep.
                  delay(waitForRecord)
                  // Re-evaluate the wait because the speed may have changed while waiting.
                  continue
                }

                // Fixed-size records are coalesced: the first is held alone, the second turns it
                // into a builder and later ones merge in. Other records flush the batch first to
                // keep order, then go out directly.
                if (SensorSessionAccumulator.isFixedSizeRecord(record)) {
                  val builder = pendingAggregateBuilder
                  val single = pendingSingleRecord
                  if (builder != null) {
                    builder.mergeFrom(record)
                  } else if (single != null) {
                    pendingAggregateBuilder = single.toBuilder().apply { mergeFrom(record) }
                    pendingSingleRecord = null
                  } else {
                    pendingSingleRecord = record
                  }
                } else {
                  flushPendingRecords()
                  dispatchRecord(record, session.metadata)
                }
                searching = false
              }
              PlaybackRecordStatus.CONTINUE
            }

            // Dispatches whatever batch remains after the last record.
            flushPendingRecords()
          }
        }
        catch (e: IOException) {
          thisLogger().warn("Unable to read sensor session '${session.path}'", e)
          finishPlaybackWithError(job, e.message)
        }
        catch (e: StatusException) {
          finishPlaybackWithError(job, e.message)
        }
        catch (e: StatusRuntimeException) {
          finishPlaybackWithError(job, e.message)
        }
        catch (e: EmulatorController.RetryException) {
          finishPlaybackWithError(job, e.message)
        }
      } finally {
        // Runs on completion, error and cancellation; NonCancellable lets the switch to uiContext
        // happen even when cancelled. The stop applies only if this job is still the active one.
        withContext(NonCancellable + uiContext) {
          if (playbackJob === job) {
            stopPlayback(resetPosition = false, cancelJob = false)
          }
        }
      }
    }

    playbackJob = job
    activePlaybackTiming = timing
    onPlaybackStateChanged()
    job.start()
  }

  private suspend fun showAsyncError(@Nls errorMessage: String?) {
    // A missing message shows nothing, although the error was already cleared at the start.
    if (errorMessage == null) return
    withContext(uiContext) {
      onError(errorMessage)
    }
  }

  private suspend fun finishPlaybackWithError(job: Job, @Nls errorMessage: String?) {
    withContext(uiContext) {
      if (playbackJob === job) {
        // A failing read or dispatch rewinds to the start, unlike a normal end, which keeps the
        // last position.
        stopPlayback(resetPosition = true, cancelJob = false)
      }
      if (errorMessage != null) {
        onError(errorMessage)
      }
    }
  }

  private fun schedulePlaybackProgressUiUpdate(
    job: Job,
    pendingUiPosition: AtomicReference<Duration>,
    uiUpdateScheduled: AtomicBoolean,
    position: Duration,
    duration: Duration,
  ) {
    pendingUiPosition.set(position)
    // Only one UI coroutine drains positions at a time; later calls just overwrite the pending
    // value.
    if (!uiUpdateScheduled.compareAndSet(false, true)) return

    scope.launch(uiContext) {
      try {
        // Stops when playback is replaced or the user drags, so stale positions never overwrite
        // the slider.
        while (playbackJob === job && !isSliderAdjusting()) {
          val latestPosition = pendingUiPosition.get()
          updatePlaybackProgressUi(latestPosition, duration)
          // Clearing before the recheck lets the producer launch a new drainer; the CAS below then
          // fails and this loop exits.
          uiUpdateScheduled.set(false)

          if (playbackJob !== job || isSliderAdjusting() || pendingUiPosition.get() == latestPosition) {
            break
          }
          // Another position was published while this UI update was running; drain it before going idle.
          if (!uiUpdateScheduled.compareAndSet(false, true)) break
        }
      }
      finally {
        // The loop can exit with the flag still set after its own CAS, so it is always cleared
        // here.
        uiUpdateScheduled.set(false)
      }
    }
  }

  private fun updatePlaybackProgressUi(position: Duration, duration: Duration) {
    // Besides seeking and selection, this is the only writer of currentPosition, which later
    // serves as the pause floor.
    currentPosition = position
    onProgressChanged(position, duration, true)
  }

  /**
   * Tracks the timing state of an active playback session, using a monotonic clock anchor for
   * drift-free position calculation. Safe for concurrent access from the playback coroutine
   * and the speed-change callback.
   */
  private class ActivePlaybackTiming(
    private val initialOffset: Duration,
    initialSpeedMultiplier: Float,
    val duration: Duration,
  ) {
    /**
     * Guards every field below; the playback coroutine and setSpeed call in from different
     * threads.
     */
    private val lock = Any()
    private var speedMultiplier = initialSpeedMultiplier
    /**
     * Null until start(); until then the raw position is simply anchorSessionPos.
     */
    private var anchorMark: TimeMark? = null
    private var anchorSessionPos = initialOffset
    private var lastReportedPosition = initialOffset
    /**
     * Together with lastReportedPosition this is a floor for any reported position, while
     * currentRecordTarget caps it.
     */
    private var lastDispatchedPosition = initialOffset
    private var currentRecordTarget = initialOffset

    val isStarted get() = synchronized(lock) { anchorMark != null }

    fun start() {
      synchronized(lock) {
        anchorSessionPos = initialOffset
        anchorMark = TimeSource.Monotonic.markNow()
        lastReportedPosition = initialOffset
        lastDispatchedPosition = initialOffset
        currentRecordTarget = initialOffset
      }
    }

    private fun rawSessionPositionLocked(): Duration {
      val mark = anchorMark ?: return anchorSessionPos
      // With anchor 3 s, 2 s of wall time at 0.5× gives 3 + 1 = 4 s; a negative elapsed time
      // counts as zero.
      val elapsedWall = mark.elapsedNow().coerceAtLeast(ZERO)
      val deltaSession = elapsedWall * speedMultiplier.toDouble()
      return (anchorSessionPos + deltaSession).coerceAtLeast(anchorSessionPos)
    }

    fun updateSpeed(newSpeedMultiplier: Float) {
      synchronized(lock) {
        if (anchorMark != null) {
          // Re-anchor so the position stays continuous across the speed change.
          val minPos = maxOf(lastReportedPosition, lastDispatchedPosition).coerceIn(ZERO, duration)
          val maxPos = (currentRecordTarget - 1.nanoseconds).coerceIn(minPos, duration)
          // With floor 2 s, next record 3 s and raw 3.4 s, the new anchor becomes 3 s − 1 ns, so
          // time already elapsed at the old speed is kept.
          anchorSessionPos = rawSessionPositionLocked().coerceIn(minPos, maxPos)
          lastReportedPosition = anchorSessionPos
          anchorMark = TimeSource.Monotonic.markNow()
        }
        speedMultiplier = newSpeedMultiplier
      }
    }

    fun setCurrentRecordTarget(recordTimestamp: Duration) {
      synchronized(lock) { currentRecordTarget = recordTimestamp }
    }

    fun onRecordDispatched(dispatchedPos: Duration) {
      synchronized(lock) {
        lastDispatchedPosition = dispatchedPos
        // The payload timestamp provides a hard floor for the timeline position,
        // preventing the slider from lagging behind the actual data replay.
        if (dispatchedPos > lastReportedPosition) {
          lastReportedPosition = dispatchedPos
        }
        // Since the floor now equals the target, updateSpeed and pause freeze at this position
        // until the next record target is set.
        currentRecordTarget = dispatchedPos
      }
    }

    /** Returns the wall-clock wait before dispatching [recordTimestamp] and the corresponding UI position. */
    fun computeWaitAndProgress(recordTimestamp: Duration): Pair<Duration, Duration> = synchronized(lock) {
      val rawPos = rawSessionPositionLocked()
      val remainingSession = recordTimestamp - rawPos
      // A record already due, or overdue, gets no wait at all.
      val remainingWall = if (!remainingSession.isPositive()) ZERO else remainingSession / speedMultiplier.toDouble()
      val minPos = maxOf(lastReportedPosition, lastDispatchedPosition).coerceIn(ZERO, duration)
      val maxGapPos = (recordTimestamp - 1.nanoseconds).coerceIn(minPos, duration)
      // The reported position never goes backward and never reaches the record before it is
      // dispatched: floor 2 s, record 3 s and raw 3.2 s give 3 s − 1 ns.
      val clampedPos = rawPos.coerceIn(minPos, maxGapPos)
      lastReportedPosition = clampedPos
      remainingWall to clampedPos
    }

    /** Returns the frozen session position at the moment pause is requested. */
    fun computePausedPosition(currentUiPosition: Duration): Duration = synchronized(lock) {
      // The UI position is included in the floor, so pausing never jumps backward from what the
      // slider shows.
      val minPos = maxOf(currentUiPosition, maxOf(lastReportedPosition, lastDispatchedPosition))
        .coerceIn(ZERO, duration)
      val maxPos = (currentRecordTarget - 1.nanoseconds).coerceIn(minPos, duration)
      val pausedPos = rawSessionPositionLocked().coerceIn(minPos, maxPos)
      lastReportedPosition = pausedPos
      pausedPos
    }
  }

}
