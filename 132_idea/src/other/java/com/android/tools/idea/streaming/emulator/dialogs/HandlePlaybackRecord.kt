package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.comparisons.minOf
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Paces one record against wall-clock playback time, buffering it as pending until a flush sends
 * it on; records arriving faster than the flush interval are merged into one aggregate.
 */
private suspend fun handlePlaybackRecord(
  record: SensorSession.SensorRecord,
  timing: SensorSessionPlayer.ActivePlaybackTiming,
  pendingSingleRecord: Ref.ObjectRef<SensorSession.SensorRecord?>,
  pendingAggregateBuilder: Ref.ObjectRef<SensorSession.SensorRecord.Builder?>,
  lastUiUpdateMark: Ref.ObjectRef<TimeMark?>,
  player: SensorSessionPlayer,
  job: Ref.ObjectRef<Job?>,
  pendingUiPosition: AtomicReference<Duration?>,
  uiUpdateScheduled: AtomicBoolean,
  duration: Long,
  lastFlushMark: Ref.ObjectRef<TimeMark>,
  session: SensorSessionItem,
) {
  val recordTimestamp = record.timestampNs.toDuration(DurationUnit.NANOSECONDS)

  currentCoroutineContext().ensureActive()

  // Wait until it's time to send this record into the engine.
  while (true) {
    val (wallDeadline, _) = timing.computeWaitAndProgress(recordTimestamp)
    // A zero or negative wait means the record is due or late, so it is buffered without sleeping.
    if (!wallDeadline.isPositive()) break

    // Before sleeping, flush current aggregation if possible to "catch up" on previous records.
    if (pendingSingleRecord.element != null || pendingAggregateBuilder.element != null) {
      flushPendingRecords(
        pendingAggregateBuilder,
        pendingSingleRecord,
        player,
        session,
        duration,
        timing,
        lastFlushMark,
        lastUiUpdateMark,
        job,
        pendingUiPosition,
        uiUpdateScheduled,
      )

      // Immediately re-evaluate wallDeadline after flush and progress advances
      continue
    }

    // No pending aggregation - record our
    // intended target position for this record
    timing.setCurrentRecordTarget(recordTimestamp)

    // Sleep in chunks so that UI progress is pushed regularly.
    delay(minOf(wallDeadline, SensorSessionPlayer.UI_UPDATE_INTERVAL))

    // After sleep, push a UI update unless one was pushed too recently.
    currentCoroutineContext().ensureActive()
    if (
      lastUiUpdateMark.element != null &&
      lastUiUpdateMark.element!!.elapsedNow() < SensorSessionPlayer.UI_UPDATE_INTERVAL
    ) {
      continue
    }
    lastUiUpdateMark.element = TimeSource.Monotonic.markNow()
    // Position is recomputed because the value from before the sleep is stale.
    val (_, displayPos) = timing.computeWaitAndProgress(recordTimestamp)
    player.schedulePlaybackProgressUiUpdate(
      job.element ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized"),
      pendingUiPosition,
      uiUpdateScheduled,
      displayPos,
      duration,
    )
  }

  currentCoroutineContext().ensureActive()

  // A lone record stays unmerged, so a flush with only one pending record can send it unchanged.
  if (pendingSingleRecord.element == null && pendingAggregateBuilder.element == null) {
    // No pending records - record our target position for this first record
    timing.setCurrentRecordTarget(recordTimestamp)
    // Store as a single pending record
    pendingSingleRecord.element = record
  } else {
    // Multiple records pending: aggregate into builder
    var builder = pendingAggregateBuilder.element
    if (builder == null) {
      // First time in aggregation mode - convert pending single record to builder
      builder = SensorSession.SensorRecord.newBuilder()
      // The earlier single record is merged first so the aggregate keeps its data alongside the
      // new one.
      SensorSessionAccumulator.SensorRecordStore.mergeRecordIntoAggregate(
        builder,
        pendingSingleRecord.element!!,
      )
      pendingAggregateBuilder.element = builder
      pendingSingleRecord.element = null
    }

    // Mutate the existing builder in-place
    val newTimestamp = record.timestampNs
    // The aggregate carries the newest merged record's timestamp.
    builder.setTimestampNs(newTimestamp)
    // Apply aggregation logic
    SensorSessionAccumulator.SensorRecordStore.mergeRecordIntoAggregate(builder, record)
  }

  val timeSinceLastFlush = lastFlushMark.element.elapsedNow()
  // Flushes are throttled to one per interval; records due sooner accumulate in the buffer.
  if (timeSinceLastFlush >= SensorSessionPlayer.UI_UPDATE_INTERVAL) {
    flushPendingRecords(
      pendingAggregateBuilder,
      pendingSingleRecord,
      player,
      session,
      duration,
      timing,
      lastFlushMark,
      lastUiUpdateMark,
      job,
      pendingUiPosition,
      uiUpdateScheduled,
    )
  }
}
