package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemorySnapshotTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.query.QueryFailedException
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceNavigator
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceTarget
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.processes.VulkanMemorySnapshotPanel
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.application.EDT
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withContext

/**
 * Sets the current view of the open trace.
 *
 * [applyView] applies every part of a [TraceViewChange] it can and returns whatever it couldn't
 * as problems instead of throwing. It throws [TraceViewerException] only when the change itself is
 * invalid (see [validate]).
 */
class TraceSetView(
  private val findCurrentTrace: () -> TraceComponent,
  private val traceQuery: TraceQuery,
  private val traceViewReader: TraceViewReader,
) {
  suspend fun applyView(change: TraceViewChange): List<TraceViewChangeProblem> {
    validate(change)

    // The IDs to select are checked against the trace first: the ones that don't exist are
    // reported, and only the existing ones are selected.
    val selectedIds = change.selectSliceIds.distinct()
    // No query is run for an empty list, so querySliceIds always gets at least one ID.
    val existingSliceIds = if (selectedIds.isEmpty()) emptySet() else querySliceIds(selectedIds)
    // first holds the IDs found in the trace, second those not found, both in request order.
    val sliceIds = selectedIds.partition { it in existingSliceIds }

    val problems = mutableListOf<TraceViewChangeProblem>()

    // Changes the current view on the EDT, where the trace's state is read and changed.
    val started = withContext(Dispatchers.EDT) {
      // findCurrentTrace is read on the EDT, together with the rest of the trace's state.
      changeView(findCurrentTrace(), change, sliceIds.first, sliceIds.second, problems::add)
    }

    // Off the EDT: the selection loads asynchronously.
    val resolved = if (started == null) ResolvedSelection() else resolveSelection(started, sliceIds.first, problems::add)

    // The move comes last, once the selection has resolved.
    if (!move(change.timeRange, resolved.navigationSelection, resolved.slices, problems::add)) {
      // Reported after all other problems, since the move runs last.
      problems += TraceViewChangeProblem.MoveInterrupted
    }

    return problems
  }

  private fun validate(change: TraceViewChange) {
    // A change equal to a default-constructed one sets no field.
    if (change == TraceViewChange()) throw TraceViewerException("The view change is empty; set at least one field.")

    // An empty range is rejected up front.
    change.timeRange?.let { range -> checkNotEmpty(range, RangePart.TIME_RANGE) }
    change.highlightRange?.let { range -> checkNotEmpty(range, RangePart.HIGHLIGHT) }

    change.selectArea?.let { area ->
      if (change.selectSliceIds.isNotEmpty()) {
        throw TraceViewerException("Selecting slices and selecting an area are mutually exclusive " +
                                   "(each sets the selection); do only one.")
      }
      if (change.highlightRange != null) {
        throw TraceViewerException("Selecting an area and highlighting a range are mutually exclusive " +
                                   "(an area selection has its own highlight); do only one.")
      }
      checkNotEmpty(area.range, RangePart.AREA)
      if (area.tracks.isEmpty()) throw TraceViewerException("The area must name at least one track.")
    }

    // An empty snapshot range marks a point in time, so only a reversed range is rejected.
    change.selectVulkanMemorySnapshot?.let { snapshot ->
      if (change.selectSliceIds.isNotEmpty()) {
        throw TraceViewerException("Selecting slices and selecting a Vulkan memory snapshot are " +
                                   "mutually exclusive (each sets the selection); do only one.")
      }
      if (change.selectArea != null) {
        throw TraceViewerException("Selecting an area and selecting a Vulkan memory snapshot are " +
                                   "mutually exclusive (each sets the selection); do only one.")
      }
      // Equal start and end are allowed here, since they mark a point.
      if (snapshot.range.endNs < snapshot.range.startNs) {
        throw TraceViewerException("${RangePart.MEMORY_SNAPSHOT.description} is reversed: its end " +
                                   "(${snapshot.range.endNs}) must not be before its start " +
                                   "(${snapshot.range.startNs}).")
      }
    }

    // The area's selectors are checked too, not only the pin and unpin lists.
    val selectors = change.pinTracks + change.unpinTracks + (change.selectArea?.tracks ?: emptyList())
    if (selectors.any { it.isEmpty() }) throw TraceViewerException("A track selector must set at least one field.")
  }

  private fun checkNotEmpty(range: TimeSpan, part: RangePart) {
    // Equal start and end count as empty, so a range must span at least 1 ns.
    if (range.endNs <= range.startNs) {
      throw TraceViewerException("${part.description} is empty: its end (${range.endNs}) must be " +
                                 "after its start (${range.startNs}).")
    }
  }

  /**
   * Applies everything the change sets except the move. What can't be applied is reported and
   * skipped.
   *
   * A selection is only started here, not awaited: the returned [StartedSelection] is resolved
   * later by [resolveSelection].
   */
  private fun changeView(
    trace: TraceComponent,
    change: TraceViewChange,
    sliceIds: List<Long>,
    notFoundSliceIds: List<Long>,
    report: (TraceViewChangeProblem) -> Unit): StartedSelection? {
    val bounds = trace.state.traceTime
    val pinning = trace.pinnedPanelsState
    val config = trace.state.tracks
    // Track contents are searched only if a track info or panel is actually needed.
    val panels = lazy { trace.findTrackContents() }

    // Track infos are cached: the same track may come up in several parts of the change.
    val infos = hashMapOf<String, TrackInfo>()
    fun trackInfo(id: String): TrackInfo = infos.getOrPut(id) { traceViewReader.trackInfo(trace, id, panels.value[id]) }

    // Without a pinned-panels state, the pinning part of the change is reported once and skipped;
    // the other parts of the change are unaffected.
    if (pinning == null && (change.pinTracks.isNotEmpty() || change.unpinTracks.isNotEmpty())) {
      report(TraceViewChangeProblem.PinningUnsupported)
    }
    // Without a pinned-panels state, nothing counts as pinned before.
    val pinnedBefore = pinning?.pinnedPanels?.toSet() ?: emptySet()
    val unpin = mutableSetOf<String>()
    val pin = mutableSetOf<String>()
    if (pinning != null) {
      // Unpins first (only of pinned tracks), then pins, which win over an unpin of the same
      // track; only new pins count against the limit.
      for (selector in change.unpinTracks) {
        val matching = selector.resolve(config, ::trackInfo, TrackRequest.UNPIN, report)
        // Only tracks pinned before this change can be unpinned. A selector that matches only
        // unpinned tracks is reported.
        val unpinnable = matching.filter { it in pinnedBefore }
        if (matching.isNotEmpty() && unpinnable.isEmpty()) {
          report(TraceViewChangeProblem.TrackNotPinned(selector, matching.map { trackInfo(it) }))
        }
        unpin += unpinnable
      }
      for (selector in change.pinTracks) {
        pin += selector.resolve(config, ::trackInfo, TrackRequest.PIN, report)
      }
      val pinnedAfter = (pinnedBefore - unpin) + pin
      val newPins = pin - pinnedBefore
      // The limit is checked only when something new is pinned, so a change that only unpins is
      // never refused, even if more than the limit are pinned.
      if (newPins.isNotEmpty() && pinnedAfter.size > MAX_PINNED_TRACKS) {
        report(TraceViewChangeProblem.TooManyPins(MAX_PINNED_TRACKS, pinnedAfter.size, pinnedBefore.size))
        // Over the limit, every new pin is dropped, but re-pins of already pinned tracks and all
        // unpins still apply. Example: 9 pinned, unpin 1 and pin 3 new gives 8 + 3 = 11 > 10, so
        // only the unpin happens and 8 stay pinned.
        pin.retainAll(pinnedBefore)
      }
    }

    // A highlight outside the trace is reported and skipped.
    val highlightRange = change.highlightRange?.takeIf { checkRangeOverlapsTrace(it, bounds, RangePart.HIGHLIGHT, report) }

    if (notFoundSliceIds.isNotEmpty()) report(TraceViewChangeProblem.SlicesNotInTrace(notFoundSliceIds))

    // The area's tracks are checked against the pins as they are after this change: a pinned
    // track is shown even if the trace's filter hides it.
    val areaTrackIds = change.selectArea?.let {
      // These pins already reflect a possible drop for exceeding the limit above.
      resolveAreaTracks(trace, it, (pinnedBefore - unpin) + pin, ::trackInfo, report)
    }

    // The Vulkan memory snapshot track is found by its process, like any other track selector.
    val snapshot = change.selectVulkanMemorySnapshot?.let {
      // A point in time must lie in the trace; a range must overlap it and is cut to it.
      // Otherwise the snapshot selection is reported and skipped.
      val range = when {
        it.range.isEmpty -> {
          // An empty range is a point and must lie inside the trace. It is not cut.
          val existing = bounds.contains(it.range.startNs)
          if (!existing) report(TraceViewChangeProblem.RangeOutsideTrace(RangePart.MEMORY_SNAPSHOT, it.range, bounds))
          if (existing) it.range else null
        }
        // A non-empty range is cut to the trace's bounds.
        checkRangeOverlapsTrace(it.range, bounds, RangePart.MEMORY_SNAPSHOT, report) -> it.range.boundedBy(bounds)
        else -> null
      }
      range?.let { validRange ->
        val trackId = TrackSelector(TrackKind.VULKAN_MEMORY_SNAPSHOT, upid = it.upid).resolve(config, ::trackInfo, TrackRequest.SNAPSHOT, report).singleOrNull()
        val panel = (trackId?.let { panels.value[it] } as? VulkanMemorySnapshotPanel).also { panel ->
          if (trackId != null && panel == null) report(TraceViewChangeProblem.SelectionFailed("track $trackId is not a Vulkan memory snapshot track"))
        }
        if (trackId == null || panel == null) {
          null
        } else {
          SnapshotTarget(trackId, validRange, panel.track)
        }
      }
    }

    // Duplicates are dropped, and only bookmarks that exist are removed. The rest are reported.
    val (flagsToRemove, flagsNotMet) = change.removeBookmarks.distinct().partition { it in trace.flagHandler.flags }
    if (flagsNotMet.isNotEmpty()) report(TraceViewChangeProblem.BookmarksNotFound(flagsNotMet))
    // Bookmarks outside the trace are reported and not added.
    val (addedFlags, outsideBounds) = change.addBookmarks.distinct().partition { bounds.contains(it) }
    if (outsideBounds.isNotEmpty()) report(TraceViewChangeProblem.BookmarksOutsideTrace(outsideBounds, bounds))

    // A track both unpinned and pinned stays pinned. Re-pinning a track that is already pinned is
    // not repeated.
    val removed = unpin - pin
    val added = pin - pinnedBefore
    if (pinning != null && (removed.isNotEmpty() || added.isNotEmpty())) {
      removed.forEach(pinning::unpin)
      added.forEach(pinning::pin)
      // The layout is notified once, after all pin changes.
      trace.state.notifyLayoutChanged()
    }

    if (highlightRange != null) {
      trace.highlightHandler.setHighlight(highlightRange)
    }

    // started the selection
    val area = change.selectArea
    val started = when {
      // validate made slices, area and snapshot mutually exclusive, so at most one branch has
      // input.
      sliceIds.isNotEmpty() -> StartedSelection.Slices(
        trace.selectSlicesWithoutMoving(sliceIds.map { SliceTarget.TrackSlice(it) }))
      area != null && areaTrackIds != null -> {
        // resolveAreaTracks already checked the overlap, so this cut range is not empty.
        val range = area.range.boundedBy(bounds)
        // The first of the area's tracks in track order.
        val firstTrackId = config.allElements.first { it.id in areaTrackIds }.id
        StartedSelection.Area(range, firstTrackId, trace.selectArea(range, areaTrackIds))
      }
      snapshot != null ->
        StartedSelection.MemorySnapshot(
          snapshot.panelId, snapshot.range, trace.state.beginAsyncSelection(),
          snapshot.track.getSlices(snapshot.range, 0, 0))
      else -> null
    }

    // Removals run before additions, so a bookmark both removed and added ends up present and set
    // to true.
    flagsToRemove.forEach(trace.flagHandler::removeFlag)
    if (addedFlags.isNotEmpty()) {
      // New flags are set to true. In Map plus the right side wins, so an existing flag keeps its
      // value.
      trace.flagHandler.flags = addedFlags.associateWith { true } + trace.flagHandler.flags
    }

    return started
  }

  /**
   * Resolves the area's tracks, or returns null (after reporting why) when the area lies outside
   * the trace, a selector matches no track, or a track is hidden by the trace's filter and not
   * pinned.
   */
  private fun resolveAreaTracks(
    trace: TraceComponent,
    area: AreaSelection,
    pinnedAfter: Set<String>,
    trackInfo: (String) -> TrackInfo,
    report: (TraceViewChangeProblem) -> Unit): Set<String>? {
    if (!checkRangeOverlapsTrace(area.range, trace.state.traceTime, RangePart.AREA, report)) return null
    val config = trace.state.tracks
    val idsPerSelector = area.tracks.map { it.resolve(config, trackInfo, TrackRequest.AREA, report) }
    // One selector matching nothing aborts the whole area selection.
    if (idsPerSelector.any { it.isEmpty() }) return null

    val selected = idsPerSelector.flatten().toSet()

    // A track is rejected only when the trace's filter hides it and neither it nor any ancestor is
    // pinned after this change. Pinning a parent therefore makes its hidden children selectable.
    val unreachable = selected.filterNot { it.isOrIsIn(config, pinnedAfter) || !trace.isFilteredOut(it) }
    if (unreachable.isNotEmpty()) {
      report(TraceViewChangeProblem.AreaTracksHidden(unreachable.map(trackInfo)))
      return null
    }
    return selected
  }

  /** Whether the track is in [ids] or has an ancestor in it. */
  private fun String.isOrIsIn(config: TrackConfig, ids: Set<String>): Boolean = this in ids || config.getAncestorIds(this).any { it in ids }

  /** Whether the range overlaps the trace; reports it when it doesn't. */
  private fun checkRangeOverlapsTrace(range: TimeSpan, bounds: TimeSpan, part: RangePart, report: (TraceViewChangeProblem) -> Unit): Boolean {
    // Overlap means a non-empty intersection. Example: for a trace of 100–200, the range 200–300
    // only touches it and is reported.
    if (!range.boundedBy(bounds).isEmpty) return true
    report(TraceViewChangeProblem.RangeOutsideTrace(part, range, bounds))
    return false
  }

  /**
   * Moves the view to the time range and to the started selection.
   *
   * Returns false when the move did not finish, so the caller can report it (see
   * [TraceViewChangeProblem.MoveInterrupted]).
   */
  private suspend fun move(
    timeRange: TimeSpan?,
    selection: StartedSelection?,
    selectedSlices: List<FlowEndpoint>,
    report: (TraceViewChangeProblem) -> Unit): Boolean {
    val area = selection as? StartedSelection.Area
    val snapshot = selection as? StartedSelection.MemorySnapshot
    // Nothing to move to counts as a finished move, so no MoveInterrupted is reported.
    if (timeRange == null && area == null && snapshot == null && selectedSlices.isEmpty()) return true

    // Completed by the navigator's callback. False means the move did not finish.
    val moveFinished = CompletableDeferred<Boolean>()
    withContext(Dispatchers.EDT) {
      val trace = findCurrentTrace()
      // A range outside the trace is reported and not moved to.
      val moveTo = if (timeRange == null) null
        else timeRange.takeIf { checkRangeOverlapsTrace(it, trace.state.traceTime, RangePart.TIME_RANGE, report) }

      if (area != null) {
        // This move's callback is ignored; only the final navigateToPanel completes the wait.
        if (moveTo != null) trace.traceNavigator.navigateToTimeRange(moveTo) {}
        // Then to the area's first track; without an explicit range, also to the area's range.
        trace.navigateToPanel(area.firstTrackId, timeRange = if (moveTo != null) null else area.range, callback = moveFinished::complete)
      } else if (snapshot != null) {
        // A point in time that is out of view is centered, keeping the visible duration (clamped
        // to the trace).
        val visibleTime = trace.state.destinationVisibleTime
        val moveToSnapshot = moveTo
          ?: snapshot.range.takeIf { it.isEmpty && !visibleTime.contains(it.startNs) }?.let { range ->
            val halfDuration = visibleTime.durationNs / 2
            visibleTime.moveTo(range.startNs - halfDuration).boundedByPreservingDuration(trace.state.traceTime)
          }
        if (moveToSnapshot != null) trace.traceNavigator.navigateToTimeRange(moveToSnapshot) {}
        // Then to the track; a non-empty snapshot range is also shown unless a range was given.
        trace.navigateToPanel(snapshot.panelId, timeRange = if (moveTo != null || snapshot.range.isEmpty) null else snapshot.range, callback = moveFinished::complete)
      } else if (moveTo != null && selectedSlices.isEmpty()) {
        // A plain move.
        trace.traceNavigator.navigateToTimeRange(moveTo, moveFinished::complete)
      } else if (selectedSlices.isNotEmpty()) {
        if (moveTo != null) trace.traceNavigator.navigateToTimeRange(moveTo) {}
        // With an explicit range the time axis joins the running move; without one it zooms to
        // fit the slices.
        val how = if (moveTo == null) TraceNavigator.TimeAxisMove.ZOOM_TO_FIT else TraceNavigator.TimeAxisMove.JOIN_RUNNING
        trace.navigateToSlices(selectedSlices, how, callback = moveFinished::complete)
      } else {
        moveFinished.complete(true)  // Nothing to move to.
      }
    }
    return moveFinished.await()
  }

  /**
   * Waits for a started selection to load and reports what of it failed. Returns what the move
   * navigates to.
   */
  private suspend fun resolveSelection(started: StartedSelection, sliceIds: List<Long>, report: (TraceViewChangeProblem) -> Unit): ResolvedSelection {
    // Slice and area selections land on their own once loaded, so after a timeout they may still
    // appear; a memory snapshot selection is only set below.
    val mayStillAppear = started !is StartedSelection.MemorySnapshot
    waitUntilLoaded(started, mayStillAppear)?.let { reason ->
      report(TraceViewChangeProblem.SelectionFailed(reason))
      return ResolvedSelection()
    }
    when (started) {
      is StartedSelection.Slices -> {
        // getDone does not block here: waitUntilLoaded returns null only after the future
        // completed successfully.
        val selected = Futures.getDone(started.items)
        val drawn = selected.mapTo(hashSetOf()) { it.sliceId }
        // These IDs exist in the slice table but are not among the loaded selection.
        val undrawn = sliceIds.filterNot { it in drawn }
        if (undrawn.isNotEmpty()) report(TraceViewChangeProblem.SlicesNotDrawn(undrawn))
        return ResolvedSelection(started, selected)
      }
      is StartedSelection.Area -> return ResolvedSelection(started)
      is StartedSelection.MemorySnapshot -> {
        val snapshots = Futures.getDone(started.items)
        if (snapshots.isEmpty()) {
          // An empty result is reported, and nothing is selected or navigated to.
          report(TraceViewChangeProblem.NoMemorySnapshotsInRange(started.range, snapshots.upid))
          return ResolvedSelection()
        }
        // On the EDT, the snapshots are selected only if no other selection was made meanwhile.
        val applied = withContext(Dispatchers.EDT) {
          val trace = findCurrentTrace()
          (trace.state.selectionUpdateId == started.selectionUpdateIdBefore).also { sameSelection ->
            if (sameSelection) trace.state.setSelections(Selection.Kind.memorySnapshot, snapshots)
          }
        }
        if (!applied) {
          report(TraceViewChangeProblem.SelectionReplaced)
          return ResolvedSelection()
        }
        return ResolvedSelection(started)
      }
    }
  }

  /** Of the given IDs, the ones with a row in `slice` — one query for all. */
  private suspend fun querySliceIds(sliceIds: List<Long>): Set<Long> {
    // The IDs are Longs, so the joined list holds only digits, minus signs and commas.
    val result = traceQuery.query("SELECT id FROM slice WHERE id IN (${sliceIds.joinToString()})")
    // Column 0 is the id column selected above.
    return (0 until result.numRows).mapTo(hashSetOf()) { result.getLong(it, 0) }
  }

  /** Waits at most 60 seconds for the started selection to load; returns why it failed, or null. */
  private suspend fun waitUntilLoaded(started: StartedSelection, mayStillAppear: Boolean): String? {
    // The timeout cancels only the wait, not the selection itself.
    val loaded = Futures.withTimeout(
      Futures.nonCancellationPropagating(started.items),
      60L, TimeUnit.SECONDS, Scheduler.EXECUTOR)
    return try { loaded.await(); null }
    catch (_: TimeoutException) {
      "it timed out after 60 seconds" + if (mayStillAppear) "; it may still appear" else ""
    }
    catch (_: CancellationException) { coroutineContext.ensureActive(); "it was cancelled" }
    catch (e: QueryFailedException) { "its query failed: ${e.error}" }
    catch (e: Exception) { e.message ?: e::class.java.simpleName }
  }

  /** What the move navigates to once the selection has resolved. */
  private class ResolvedSelection(
    val navigationSelection: StartedSelection? = null,  // The selection to navigate to, if any.
    val slices: List<FlowEndpoint> = emptyList(),  // The selected slices.
  )

  private class SnapshotTarget(val panelId: String, val range: TimeSpan, val track: VulkanMemorySnapshotTrack)

  private sealed interface StartedSelection {
    val items: ListenableFuture<*>

    class Slices(override val items: ListenableFuture<List<FlowEndpoint>>) : StartedSelection
    class Area(val range: TimeSpan, val firstTrackId: String, override val items: ListenableFuture<Selection.Selections>) : StartedSelection
    class MemorySnapshot(
      val panelId: String,
      val range: TimeSpan,
      val selectionUpdateIdBefore: Long,
      override val items: ListenableFuture<VulkanMemorySnapshotTrack.Snapshots>) : StartedSelection
  }

  companion object {
    /** The most tracks that may be pinned at once. */
    const val MAX_PINNED_TRACKS = 10
  }
}
