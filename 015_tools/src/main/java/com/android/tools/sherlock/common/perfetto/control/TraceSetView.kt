package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.query.QueryFailedException
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceNavigator
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceTarget
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.application.EDT
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withContext

/**
 * Hint about the expected timestamp units.
 */
private const val TIMESTAMPS_HINT = "Timestamps must be absolute trace processor nanoseconds, as in slice.ts."

/**
 * Sets the view of the currently open Perfetto trace.
 */
class TraceSetView(
  private val findCurrentTrace: () -> TraceComponent,
  private val traceQuery: TraceQuery,
  private val traceViewReader: TraceViewReader,
) {

  /**
   * Sets the view described by [change] on the currently open trace.
   *
   * **Returns** the problems encountered; empty if the change was fully applied. Invalid input is
   * thrown as a [TraceViewerException].
   */
  suspend fun applyView(change: TraceViewChange): List<TraceViewChangeProblem> {
    val problems = mutableListOf<TraceViewChangeProblem>()
    fun report(problem: TraceViewChangeProblem) = problems.add(problem)

    validate(change)
    // Duplicate IDs are queried, selected and reported only once.
    val sliceIds = change.selectSliceIds.distinct()
    // No query is run when no slices are requested.
    val existingSliceIds = if (sliceIds.isEmpty()) emptySet() else querySliceIds(sliceIds)
    val slicesToSelect = sliceIds.filter { it in existingSliceIds }
    val slicesNotInTrace = sliceIds.filter { it !in existingSliceIds }

    // The trace's view state is changed on the EDT.
    val selection =
      withContext(Dispatchers.EDT) {
        changeView(
          findCurrentTrace(),
          change,
          slicesToSelect,
          slicesNotInTrace,
          ::report,
        )
      }
    val selectedSlices =
      if (selection == null) emptyList() else selectedSlices(selection, slicesToSelect, ::report)
    // The move runs after the selection has loaded, so the selected slices are known.
    if (!move(change.timeRange, selection, selectedSlices, ::report)) {
      problems.add(TraceViewChangeProblem.MoveInterrupted)
    }
    return problems
  }

  private fun validate(change: TraceViewChange) {
    // This equals the default value only when every field is left at its default.
    if (change == TraceViewChange()) {
      throw TraceViewerException("The view change is empty; set at least one field.")
    }
    change.timeRange?.let { it.checkNotEmpty(RangePart.TIME_RANGE) }
    change.highlightRange?.let { it.checkNotEmpty(RangePart.HIGHLIGHT) }
    val area = change.selectArea
    if (area != null) {
      if (change.selectSliceIds.isNotEmpty()) {
        throw TraceViewerException(
          "Selecting slices and selecting an area are mutually exclusive (each sets the selection); do " +
            "only one."
        )
      }
      if (change.highlightRange != null) {
        throw TraceViewerException(
          "Selecting an area and highlighting a range are mutually exclusive (an area selection has its " +
            "own highlight); do only one."
        )
      }
      area.range.checkNotEmpty(RangePart.AREA)
      if (area.tracks.isEmpty()) {
        throw TraceViewerException("The area must name at least one track.")
      }
    }

    val trackSelectors = change.pinTracks + change.unpinTracks + (area?.tracks ?: emptyList())
    if (trackSelectors.any { it.isEmpty() }) {
      throw TraceViewerException("A track selector must set at least one field.")
    }
  }

  private fun TimeSpan.checkNotEmpty(part: RangePart) {
    // Zero-length ranges are rejected too, for example start 5 and end 5.
    if (endNs <= startNs) {
      throw TraceViewerException(
        "${part.description} is empty: its end ($endNs) must be after its start ($startNs)."
      )
    }
  }

  /**
   * Applies the pins, highlight and bookmarks of [change] and starts the slice or area selection.
   * Runs on the EDT.
   *
   * @return the started selection, if any.
   */
  private fun changeView(
    trace: TraceComponent,
    change: TraceViewChange,
    sliceIds: List<Long>,
    slicesNotInTrace: List<Long>,
    report: (TraceViewChangeProblem) -> Unit,
  ): StartedSelection? {
    val traceTime = trace.state.traceTime

    val pinnedPanels = trace.pinnedPanelsState
    val tracks = trace.state.tracks
    // Built only if a track's info is actually requested.
    val tracksByName by lazy { trace.findTrackContents() }
    val info = HashMap<String, TrackInfo>()
    // Each track's info is built at most once per change.
    fun trackInfo(id: String) = info.getOrPut(id) { traceViewReader.trackInfo(trace, id, tracksByName[id]) }
    if (pinnedPanels == null && (change.pinTracks.isNotEmpty() || change.unpinTracks.isNotEmpty())) {
      report(TraceViewChangeProblem.PinningUnsupported)
    }

    // A snapshot taken before any change, so all pin decisions compare against the same state.
    val pinnedBefore = pinnedPanels?.pinnedPanels?.toSet() ?: emptySet()
    val toUnpin = LinkedHashSet<String>()
    val toPin = LinkedHashSet<String>()
    if (pinnedPanels != null) {
      for (selector in change.unpinTracks) {
        val matches = selector.resolve(tracks, ::trackInfo, TrackRequest.UNPIN, report)
        val unpinnable = matches.filter { it in pinnedBefore }
        // A selector that matches only unpinned tracks is reported. An empty match is not reported
        // here.
        if (matches.isNotEmpty() && unpinnable.isEmpty()) {
          report(TraceViewChangeProblem.TrackNotPinned(selector, matches.map(::trackInfo)))
        }
        toUnpin.addAll(unpinnable)
      }
      change.pinTracks.flatMapTo(toPin) { it.resolve(tracks, ::trackInfo, TrackRequest.PIN, report) }
      val pinned = (pinnedBefore - toUnpin) + toPin
      val added = toPin - pinnedBefore
      if (added.isNotEmpty() && pinned.size > MAX_PINNED_TRACKS) {
        report(TraceViewChangeProblem.TooManyPins(MAX_PINNED_TRACKS, pinned.size, pinnedBefore.size))
        // Pinning is all or nothing: if the new pins would go over the limit, none of them is
        // added, while unpins still apply. For example, with 9 pinned, unpinning 1 and pinning 3
        // new tracks gives 8 + 3 = 11 > 10, so the 3 stay unpinned. Re-pinning a track that is
        // already pinned is kept.
        toPin.retainAll(pinnedBefore)
      }
    }
    // The area check uses the pins as they will be after this change.
    val pinnedAfter = (pinnedBefore - toUnpin) + toPin

    val highlight = change.highlightRange?.takeIf { checkRangeOverlapsTrace(it, traceTime, RangePart.HIGHLIGHT, report) }
    if (slicesNotInTrace.isNotEmpty()) {
      report(TraceViewChangeProblem.SlicesNotInTrace(slicesNotInTrace))
    }
    val areaTracks = change.selectArea?.let { selectedTrackIds(trace, it, pinnedAfter, ::trackInfo, report) }
    val (removeBookmarks, missingBookmarks) = change.removeBookmarks.distinct().partition { it in trace.flagHandler.flags }
    if (missingBookmarks.isNotEmpty()) {
      report(TraceViewChangeProblem.BookmarksNotFound(missingBookmarks))
    }
    val (bookmarksToAdd, bookmarksOutsideTrace) = change.addBookmarks.distinct().partition { it in traceTime }
    if (bookmarksOutsideTrace.isNotEmpty()) {
      report(TraceViewChangeProblem.BookmarksOutsideTrace(bookmarksOutsideTrace, traceTime))
    }

    // All checks are done; from here on the trace is changed.
    val unpin = toUnpin - toPin
    // A track named in both lists stays pinned. Tracks already pinned are not pinned again.
    val pin = toPin - pinnedBefore
    if (pinnedPanels != null && (unpin.isNotEmpty() || pin.isNotEmpty())) {
      unpin.forEach(pinnedPanels::unpin)
      pin.forEach(pinnedPanels::pin)
      // The layout is notified once, after the whole batch.
      trace.state.notifyLayoutChanged()
    }
    if (highlight != null) {
      trace.highlightHandler.setHighlight(highlight)
    }
    val selection = when {
      sliceIds.isNotEmpty() -> StartedSelection.Slices(trace.selectSlicesWithoutMoving(sliceIds.map(SliceTarget::TrackSlice)))
      change.selectArea != null && areaTracks != null -> {
        // The area is clipped to the trace's time bounds.
        val range = change.selectArea.range.boundedBy(traceTime)
        // This is the first area track in track order, not in selector order.
        val firstTrackId = tracks.getAllElements().first { it.id in areaTracks }.id
        StartedSelection.Area(range, firstTrackId, trace.selectArea(range, areaTracks))
      }
      else -> null
    }
    removeBookmarks.forEach(trace.flagHandler::removeFlag)
    if (bookmarksToAdd.isNotEmpty()) {
      // On duplicate keys the right-hand map wins, so existing flags keep their values. New flags
      // come first in iteration order.
      trace.flagHandler.flags = bookmarksToAdd.associateWith { true } + trace.flagHandler.flags
    }
    return selection
  }

  /**
   * The IDs of the tracks the area covers, or null if the area can't be selected.
   *
   * Tracks hidden by the filter make the area fail, unless they or one of their ancestors are
   * pinned.
   */
  private fun selectedTrackIds(
    trace: TraceComponent,
    area: AreaSelection,
    pinnedAfter: Set<String>,
    trackInfo: (String) -> TrackInfo,
    report: (TraceViewChangeProblem) -> Unit,
  ): Set<String>? {
    if (!checkRangeOverlapsTrace(area.range, trace.state.traceTime, RangePart.AREA, report)) return null
    val tracks = trace.state.tracks
    val resolved = area.tracks.map { it.resolve(tracks, trackInfo, TrackRequest.AREA, report) }
    // If any one selector matches nothing, the whole area fails.
    if (resolved.any { it.isEmpty() }) return null
    // Duplicates across selectors are dropped, and first-match order is kept.
    val ids = resolved.flatten().toCollection(LinkedHashSet())
    // A track counts as hidden only if it is filtered out and neither it nor any ancestor will be
    // pinned after this change.
    val hidden =
      ids.filterNot { id ->
        isOrIsIn(tracks, id, pinnedAfter) || !trace.isFilteredOut(id)
      }
    if (hidden.isNotEmpty()) {
      report(TraceViewChangeProblem.AreaTracksHidden(hidden.map(trackInfo)))
      return null
    }
    return ids
  }

  private fun isOrIsIn(
    tracks: TrackConfig,
    trackId: String,
    ids: Set<String>,
  ): Boolean =
    trackId in ids || tracks.getAncestorIds(trackId).any { it in ids }

  /**
   * Checks that [range] overlaps the trace's time [bounds], and reports it if not.
   *
   * @return true if the range overlaps the trace, false if not.
   */
  private fun checkRangeOverlapsTrace(
    range: TimeSpan,
    bounds: TimeSpan,
    part: RangePart,
    report: (TraceViewChangeProblem) -> Unit,
  ): Boolean =
    if (!range.boundedBy(bounds).isEmpty) {
      true
    }
    else {
      report(TraceViewChangeProblem.RangeOutsideTrace(part, range, bounds))
      false
    }

  /**
   * Moves the time axis to [timeRange] and the view to the selection.
   *
   * @see TraceNavigator.navigateToTimeRange
   * @see TraceComponent.navigateToPanel
   * @see TraceComponent.navigateToSlices
   *
   * @return true if the move finished, false if it was interrupted.
   */
  private suspend fun move(
    timeRange: TimeSpan?,
    selection: StartedSelection?,
    selectedSlices: List<FlowEndpoint>,
    report: (TraceViewChangeProblem) -> Unit,
  ): Boolean {
    val areaSelection = selection as? StartedSelection.Area
    // If there is nothing to move to, the move counts as finished without touching the EDT.
    if (timeRange == null && areaSelection == null && selectedSlices.isEmpty()) {
      return true
    }
    // The navigation callbacks may fire after the EDT block returns, so completion is awaited
    // outside it.
    val finished = CompletableDeferred<Boolean>()
    withContext(Dispatchers.EDT) {
      val trace = findCurrentTrace()
      val range = timeRange?.takeIf { checkRangeOverlapsTrace(it, trace.state.traceTime, RangePart.TIME_RANGE, report) }
      if (areaSelection != null) {
        if (range != null) {
          // The time axis moves first with a no-op callback. Completion is taken from the panel
          // navigation.
          trace.traceNavigator.navigateToTimeRange(range) {}
        }
        // An explicit time range wins; the area's own range is used only when there is none.
        trace.navigateToPanel(areaSelection.firstTrackId, if (range == null) areaSelection.range else null, finished::complete)
      }
      else if (range != null && selectedSlices.isEmpty()) {
        trace.traceNavigator.navigateToTimeRange(range, finished::complete)
      }
      else if (selectedSlices.isNotEmpty()) {
        if (range != null) {
          trace.traceNavigator.navigateToTimeRange(range) {}
        }
        trace.navigateToSlices(selectedSlices, if (range == null) TraceNavigator.TimeAxisMove.ZOOM_TO_FIT else TraceNavigator.TimeAxisMove.JOIN_RUNNING, finished::complete)
      }
      else {
        // This is reached only when the time range lay outside the trace, which was already
        // reported.
        finished.complete(true)
      }
    }
    return finished.await()
  }

  // Returns those of the given slice IDs that exist in the trace.
  private suspend fun querySliceIds(sliceIds: List<Long>): Set<Long> {
    val query =
      "SELECT id FROM slice " +
          "WHERE id IN (${sliceIds.joinToString()})"
    val result = traceQuery.query(query)
    // Column 0 is the id.
    return (0 until result.numRows).mapTo(HashSet()) { result.getLong(it, 0) }
  }

  /**
   * Waits until the started selection has loaded and reads back the selected slices.
   *
   * For areas, it only waits for the selection to load.
   *
   * @return the selected slices; empty for areas or if the selection failed, which is reported.
   */
  private suspend fun selectedSlices(
    selection: StartedSelection,
    sliceIds: List<Long>,
    report: (TraceViewChangeProblem) -> Unit,
  ): List<FlowEndpoint> {
    val error = waitUntilLoaded(selection)
    if (error != null) {
      report(TraceViewChangeProblem.SelectionFailed(error))
      return emptyList()
    }
    if (selection !is StartedSelection.Slices) {
      return emptyList()
    }
    // The future is already done here, because waitUntilLoaded returns null only after it
    // completed, so this never blocks.
    val selected = Futures.getDone(selection.items)
    val undrawn = sliceIds.filter { it !in selected.mapTo(HashSet(), FlowEndpoint::sliceId) }
    if (undrawn.isNotEmpty()) {
      report(TraceViewChangeProblem.SlicesNotDrawn(undrawn))
    }
    return selected
  }

  /**
   * Waits until [selection] has loaded.
   *
   * @return `null` if it has loaded successfully; a reason why it did not, if not.
   */
  private suspend fun waitUntilLoaded(selection: StartedSelection): String? {
    val items =
      Futures.withTimeout(
        Futures.nonCancellationPropagating(selection.items),
        60L,
        TimeUnit.SECONDS,
        Scheduler.EXECUTOR,
      )
    return try {
      items.await()
      null
    }
    catch (e: TimeoutException) {
      "it timed out after 60 seconds; it may still appear"
    }
    catch (e: CancellationException) {
      // This rethrows if the calling coroutine itself was cancelled. Otherwise the selection's
      // future was cancelled, and that is reported as a problem.
      currentCoroutineContext().ensureActive()
      "it was cancelled"
    }
    catch (error: QueryFailedException) {
      "its query failed: ${error.error}"
    }
    catch (error: Exception) {
      // Falls back to the class name when the exception has no message.
      error.message ?: error.javaClass.simpleName
    }
  }

  /**
   * A selection started by [changeView], which may still be loading.
   *
   * [items] yields the selected slices of a slice selection or the selections of an area.
   */
  private sealed interface StartedSelection {
    val items: ListenableFuture<*>

    class Slices(override val items: ListenableFuture<List<FlowEndpoint>>) : StartedSelection

    class Area(
      val range: TimeSpan,
      val firstTrackId: String,
      override val items: ListenableFuture<Selection.Selections>,
    ) : StartedSelection
  }

  companion object {
    // The most tracks that may be pinned at once.
    const val MAX_PINNED_TRACKS = 10
  }
}
