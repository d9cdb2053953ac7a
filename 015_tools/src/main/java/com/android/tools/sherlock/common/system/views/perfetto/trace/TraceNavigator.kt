package com.android.tools.sherlock.common.system.views.perfetto.trace

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelSearchUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.util.application
import kotlin.math.max
import org.jetbrains.annotations.VisibleForTesting

/**
 * This class is responsible for the interactions that navigate to tracks,
 * prioritizing time axis context and screen space, while minimizing visual
 * distortion (zoom and scroll).
 *
 * @param state The state of the Perfetto trace, holding the current time and zoom constraints.
 * @param mainVerticalScrollState Interface controlling the vertical scroll position of the main track list.
 * @param pinnedVerticalScrollState  Interface controlling the vertical scroll position of the pinned or fixed track
 * list.
 */
@StabilityInferred(parameters = 0)
internal class TraceNavigator(
  private val state: PerfettoTraceState,
  private val mainVerticalScrollState: VerticalScrollModel,
  private val pinnedVerticalScrollState: VerticalScrollModel,
) {
  /** Shared request ID used to ignore stale async navigation callbacks. */
  private var pendingNavId: Long = 0

  companion object {
    /**
     * Clicking a slice should preserve useful spatial context while still
     * centring it in the viewport. A slice that is already between 50 and 600
     * pixels wide is considered readable: we preserve the user's zoom level and
     * merely pan to bring it into view.
     */
    @VisibleForTesting
    internal const val MIN_SLICE_WIDTH_PX = 50.0
    @VisibleForTesting
    internal const val MAX_SLICE_WIDTH_PX = 600.0
    /**
     * After a zoom correction the slice spans one sixth of the window.
     */
    private const val VIEWPORT_DURATION_MULTIPLIER = 6.0

    /**
     * Absolute lower bound for a correction: without it a zero-duration slice at the minimum trace resolution would
     * produce a zero-length window and break the time-range invariant.
     */
    private const val MIN_ZOOM_DURATION_NS = 1_000L

    /**
     * Fraction of the range's extent added to each side when fitting, so the
     * requested area is fully framed rather than touching the viewport edges.
     */
    private const val FIT_PADDING_FRACTION = 0.1

    /**
     * Level-of-detail cap: if the range is already visible and its padded extent is at least one-third of the
     * current viewport, the viewport is left as-is. Otherwise the viewport is fitted to the padded range.
     */
    private const val MAX_FIT_ZOOM_OUT_FACTOR = 3
  }

  /** How the time axis moves towards the destination. */
  enum class TimeAxisMove {
    ZOOM_TO_FIT,
    PAN,
    /** When set, this only affects the vertical scroll. */
    JOIN_RUNNING
  }

  fun stop() {
    // Move the watermark so an in-flight navigateToTimeRange callback,
    // which compares navId against pendingNavId, discards itself.
    pendingNavId++
    interrupt()
  }

  /**
   * Unlike stop, this leaves pendingNavId unchanged, so a request still waiting on track
   * initialization resumes afterwards.
   */
  fun interrupt() {
    state.stopSmoothHorizontalScroll()
    mainVerticalScrollState.stopSmooth()
    pinnedVerticalScrollState.stopSmooth()
  }

  /**
   * Navigates to the given [slices] that preferably all belong to the same
   * track.
   *
   * If [TimeAxisMove.ZOOM_TO_FIT] is used with more than one slice, the time
   * range that includes all slices is fitted into view. This function
   * automatically ignores invocations in favour of newer ones.
   *
   * @param [timeAxisMove] how the time axis moves to the destination.
   * @param [onEnd] function is called to continue processing the next item in
   * the queue.
   * @param [sourceTrackId] Used to compute direction: if the source track is
   * above the destination, the destination slice will be aligned at the bottom,
   * otherwise at the top.
   */
  fun navigateToSlices(
    slices: List<FlowEndpoint>,
    searchablePanel: PanelGroup,
    timeAxisMove: TimeAxisMove = TimeAxisMove.ZOOM_TO_FIT,
    sourceTrackId: Long? = null,
    onEnd: (Boolean) -> Unit = {},
  ) {
    val targetSlice = slices.firstOrNull()
    if (targetSlice == null) {
      onEnd(true)
      return
    }

    val rangeToFit =
      if (timeAxisMove == TimeAxisMove.ZOOM_TO_FIT && slices.size > 1) {
        // The end takes the larger of start and end per slice, so a slice whose end precedes its
        // start cannot shrink the range below its starts.
        TimeSpan(startNs = slices.minOf { it.sliceStartTs }, endNs = slices.maxOf { maxOf(it.sliceStartTs, it.sliceEndTs) })
      } else {
        null
      }
    // Only the first slice picks the track and vertical position; the others only widen the time
    // range.
    navigateToSlice(sourceTrackId, targetSlice, rangeToFit, searchablePanel, timeAxisMove, onEnd)
  }

  fun navigateToTimeRange(
    range: TimeSpan,
    onEnd: (Boolean) -> Unit,
  ) {
    // There is no vertical motion here: cancel any in-flight navigation so it
    // cannot drive the viewport against the caller's time-range motion. Its
    // callback will see the watermark has moved and discard itself.
    pendingNavId++
    val navId = pendingNavId
    mainVerticalScrollState.stopSmooth()
    pinnedVerticalScrollState.stopSmooth()
    // A cancellation of the underlying smooth time-range move reports
    // "incomplete" (false), so the queue is freed rather than stalled.
    // Also, if another subsequent request came in while running then it
    // will discard the callback:
    state.setVisibleTimeSmooth(range) { completed -> onEnd(completed && navId == pendingNavId) }
  }

  /**
   * Navigates to a specific panel by ID. It acts like [navigateToSlice],
   * centring the panel vertically when it is not already fully visible.
   */
  fun navigateToPanel(
    panelId: String,
    searchablePanel: PanelGroup,
    scrollModel: VerticalScrollModel,
    rangeToFit: TimeSpan?,
    onEnd: (Boolean) -> Unit,
  ) {
    // If the panel isn't found, only horizontal motion runs here.
    val panel =
      PanelSearchUtils.findAndExpandPanel(searchablePanel, panelId)
    // Here pendingNavId is not bumped, and the time-axis result is passed through unfiltered.
    if (panel == null) {
      animateTimeAxis(fitCorrection(rangeToFit), onEnd)
      return
    }

    pendingNavId++
    val requestId = pendingNavId
    application.invokeLater {
      // Re-check here in case another navigation superseded this request.
      if (requestId != pendingNavId) {
        onEnd(false)
        return@invokeLater
      }
      val contentHeight = searchablePanel.preferredHeight
      val targetY = PanelSearchUtils.findPanelY(searchablePanel, panel)
      if (targetY == null) {
        // The panel isn't laid out (it's hidden or unresolved): animate the
        // time axis alone.
        animateTimeAxis(fitCorrection(rangeToFit)) { completed ->
          onEnd(completed && requestId == pendingNavId)
        }
        return@invokeLater
      }

      moveView(
        requestId = requestId,
        targetY = targetY,
        targetHeight = panel.preferredHeight,
        sourceY = null,
        contentHeight = contentHeight,
        searchablePanel = searchablePanel,
        scrollModel = scrollModel,
        newVisibleTime = fitCorrection(rangeToFit),
        onEnd = onEnd,
      )
    }
  }

  private fun animateTimeAxis(newVisibleTime: TimeSpan?, onEnd: (Boolean) -> Unit) {
    // Null re-targets the current destination, which joins any running animation and still yields
    // a completion callback.
    val span = newVisibleTime ?: state.destinationVisibleTime
    state.setVisibleTimeSmooth(span, onEnd)
  }

  private fun navigateToSlice(
    sourceTrackId: Long?,
    targetSlice: FlowEndpoint,
    rangeToFit: TimeSpan?,
    searchablePanel: PanelGroup,
    timeAxisMove: TimeAxisMove,
    onEnd: (Boolean) -> Unit,
  ) {
    val targetTrackId = targetSlice.trackId

    // Dynamically expand the panel if it is collapsed
    val targetPanel =
      PanelSearchUtils.findAndExpandTrack(searchablePanel, targetTrackId, showBackgroundTracks = true)
    if (targetPanel == null) {
      // With no track to reach, a non-JOIN_RUNNING request reports success so the queue advances.
      // JOIN_RUNNING instead finishes with the running time animation.
      if (timeAxisMove != TimeAxisMove.JOIN_RUNNING) {
        onEnd(true)
      } else {
        animateTimeAxis(null, onEnd)
      }

      return
    }
    // The counter is bumped only once the track is found, so a missing track leaves earlier
    // requests current.
    pendingNavId++
    val requestId = pendingNavId
    // Ensure the track has data before navigating
    val initialized = targetPanel.sliceTrack.initialize()

    // The listener runs on completion, failure or cancellation and hops to the UI thread before
    // touching layout or scroll state.
    initialized.addListener(
      Runnable {
        application.invokeLater {
          // A superseded request must not drive scrolling, time motion, callbacks, or the queue.
          if (requestId != pendingNavId) {
            onEnd(false)
            return@invokeLater
          }

          // getDone throws for a failed or cancelled future; that case ends without scrolling.
          val result = runCatching { Futures.getDone(initialized) }
          if (result.isFailure) {
            endWithoutScrolling(timeAxisMove, onEnd, requestId)
            return@invokeLater
          }
          val contentHeight = searchablePanel.preferredHeight
          val targetY = PanelSearchUtils.findPanelYByTrackId(searchablePanel, targetTrackId)
          if (targetY == null) {
            endWithoutScrolling(timeAxisMove, onEnd, requestId)
            return@invokeLater
          }

          // --- 1. CALCULATE TARGET TIME POSITION ---
          val timeAxisDestination = state.destinationVisibleTime
          val sourceY = if (sourceTrackId != null) {
            PanelSearchUtils.findPanelYByTrackId(searchablePanel, sourceTrackId)
          } else null

          // --- 2. CALCULATE TARGET TIME ZOOM & PAN ---
          val newVisibleTime =
            when {
              timeAxisMove == TimeAxisMove.JOIN_RUNNING -> null
              rangeToFit != null -> calculateFitCorrection(rangeToFit, timeAxisDestination)
              timeAxisMove == TimeAxisMove.ZOOM_TO_FIT -> calculateZoomCorrection(targetSlice, timeAxisDestination)
              else -> calculatePanCorrection(targetSlice, timeAxisDestination)
            }

          moveView(
            requestId = requestId,
            targetY = targetY,
            targetHeight = targetPanel.preferredHeight,
            sourceY = sourceY,
            contentHeight = contentHeight,
            searchablePanel = searchablePanel,
            scrollModel = mainVerticalScrollState,
            newVisibleTime = newVisibleTime,
            onEnd = onEnd,
          )
        }
      },
      MoreExecutors.directExecutor(),
    )
  }

  private fun moveView(
    requestId: Long,
    targetY: Double,
    targetHeight: Double,
    sourceY: Double?,
    contentHeight: Double,
    searchablePanel: PanelGroup,
    scrollModel: VerticalScrollModel,
    newVisibleTime: TimeSpan?,
    onEnd: (Boolean) -> Unit,
  ) {
    // Complete only after both smooth transitions. A cancelled move (the user
    // grabbed the view, a later navigation took over, or a small move finished
    // before the other axis had started) reports "incomplete", which skips the
    // flow continuation instead of driving the rest of the chain.
    var pendingAxes = 2
    var allCompleted = true
    val onAxisEnd: (Boolean) -> Unit = { completed ->
      allCompleted = allCompleted && completed
      if (--pendingAxes == 0) {
        // A superseded request must not turn a late completion
        // into flow progress.
        onEnd(allCompleted && requestId == pendingNavId)
      }
    }

    scrollTargetIntoView(
      targetY,
      targetHeight,
      sourceY,
      contentHeight,
      searchablePanel,
      scrollModel,
      onAxisEnd,
    )
    // The vertical destination starts synchronously. Do not compose a time
    // animation behind a request that has already been cancelled.
    if (requestId != pendingNavId) {
      // scrollTargetIntoView can call onAxisEnd synchronously, and that onEnd may already have
      // started a newer navigation. The time axis is then counted as incomplete, so pendingAxes
      // still reaches zero exactly once.
      onAxisEnd(false)
      return
    }
    animateTimeAxis(newVisibleTime, onAxisEnd)
  }

  private fun scrollTargetIntoView(
    targetY: Double,
    targetHeight: Double,
    sourceY: Double?,
    contentHeight: Double,
    searchablePanel: PanelGroup,
    scrollModel: VerticalScrollModel,
    onEnd: (Boolean) -> Unit,
  ) {
    val viewportHeight = searchablePanel.height
    // Content shorter than the viewport allows no scrolling (0).
    val trueMaxScrollOffset = max(0.0, contentHeight - viewportHeight)

    // --- 1. MINIMAL VERTICAL SCROLL ---
    // Sync the scroll model lazily so the maximum offset covers the current content
    if (scrollModel.maxVertScrollOffset < trueMaxScrollOffset) {
      // The maximum is only raised, never lowered.
      scrollModel.maxVertScrollOffset = trueMaxScrollOffset
    }

    // A "fully visible" move still sets the destination, so it is never
    // cancelled and the caller always gets its continuation.
    if (isFullyVisibleFrom(targetY, targetHeight, viewportHeight, scrollModel.destination)) {
      // The destination is checked before the current position so that an in-flight scroll that
      // will already reveal the target is kept. Re-issuing the same destination supplies a
      // callback when it lands.
      scrollModel.scrollToSmooth(scrollModel.destination, onEnd)
      return
    }

    // Visible now but not at the destination: the running scroll would carry the target away, so
    // it is stopped in place.
    if (isFullyVisibleFrom(targetY, targetHeight, viewportHeight, scrollModel.position)) {
      scrollModel.stopSmooth()
      onEnd(true)
      return
    }

    // --- 2. TARGET VERTICAL SCROLL INTO VIEW ---
    val scrollY =
      sourceY?.let {
        // A source below the target puts the target at the top. A source above puts its bottom
        // edge 4 px above the viewport bottom. With viewportHeight 500, targetY 2_000,
        // targetHeight 40 and sourceY 100, scrollY is 1_544. With no source the target is centred:
        // 1_770.
        if (it > targetY) {
          targetY
        } else {
          targetY - viewportHeight + targetHeight + 4.0
        }
      } ?: (targetY - (viewportHeight - targetHeight) / 2.0)

    scrollModel.scrollToSmooth(scrollY, onEnd)
  }

  @VisibleForTesting
  internal fun calculateFitCorrection(
    range: TimeSpan,
    visibleTime: TimeSpan = state.visibleTime,
  ): TimeSpan? {
    val durNs = range.durationNs.coerceAtLeast(MIN_ZOOM_DURATION_NS)
    // Padding is at least 1 ns, so the padded span is strictly wider than the range.
    val padNs = (durNs * FIT_PADDING_FRACTION).toLong().coerceAtLeast(1L)
    // When the range is shorter than MIN_ZOOM_DURATION_NS, the widened window is centred on the
    // range's midpoint. For example, range 500..500 gives durNs 1_000, padNs 100 and startNs 0, so
    // the padded span is -100..1_100.
    val startNs = range.startNs + range.durationNs / 2 - durNs / 2
    val padded = TimeSpan(startNs - padNs, startNs + durNs + padNs)

    // Range 0..1_000 gives a padded extent of 1_200, so 3_600 against the visible duration. A
    // 10_000 ns viewport that contains the range is refitted to the padded span; a 3_000 ns
    // viewport that contains it is left alone (null).
    return when {
      // Already on-screen at a useful zoom (the padded extent is at least one third of the viewport): leave the
      // viewport untouched.
      visibleTime.contains(range) &&
        padded.durationNs * MAX_FIT_ZOOM_OUT_FACTOR >= visibleTime.durationNs -> null
      else -> padded
    }
  }

  private fun calculatePanCorrection(targetSlice: FlowEndpoint, visibleTime: TimeSpan): TimeSpan? {
    val isSliceFullyVisible =
      visibleTime.contains(
        TimeSpan(targetSlice.sliceStartTs, targetSlice.sliceEndTs)
      )
    if (!isSliceFullyVisible) {
      val targetSliceDurNs = targetSlice.sliceEndTs - targetSlice.sliceStartTs
      val sliceCenterTs = targetSlice.sliceStartTs + targetSliceDurNs / 2.0
      val halfNewDuration = visibleTime.durationNs / 2.0
      // Keeps the current duration (zoom) and only shifts the start. For visible 0..1_000 and
      // slice 5_000..5_200 the start is 4_600, before bounding to the trace.
      val newStartTimeNs = (sliceCenterTs - halfNewDuration).toLong()
      return visibleTime.moveTo(newStartTimeNs).boundedByPreservingDuration(state.traceTime)
    }

    return null
  }

  @VisibleForTesting
  internal fun calculateZoomCorrection(targetSlice: FlowEndpoint, visibleTime: TimeSpan = state.visibleTime): TimeSpan? {
    val targetSliceDurNs = targetSlice.sliceEndTs - targetSlice.sliceStartTs
    // A zero or negative duration is treated as 1_000 ns so the zoom window has positive length.
    val durNs = if (targetSliceDurNs <= 0L) 1_000L else targetSliceDurNs

    val slicePixelWidth =
      if (state.width > 0.0 && visibleTime.durationNs > 0) {
        // Example: a 1 ms slice in a 10 ms window on a 1_000 px width is 100 px, which counts as
        // readable. An unknown width or an empty window gives infinity, which is never readable,
        // so the view always zooms.
        durNs * state.width / visibleTime.durationNs
      } else Double.POSITIVE_INFINITY

    val isSliceFullyVisibleAndReadable =
      visibleTime.contains(
        TimeSpan(targetSlice.sliceStartTs, targetSlice.sliceEndTs)
      ) && slicePixelWidth in MIN_SLICE_WIDTH_PX..MAX_SLICE_WIDTH_PX

    if (!isSliceFullyVisibleAndReadable) {
      // The centre uses the real duration, so a zero-length slice centres on its start. A slice at
      // 10_000..11_000 yields 7_500..13_500 and fills one sixth of the window.
      val sliceCenterTs = targetSlice.sliceStartTs + targetSliceDurNs / 2.0
      val halfNewDuration = durNs * VIEWPORT_DURATION_MULTIPLIER / 2.0
      val newStartTimeNs = (sliceCenterTs - halfNewDuration).toLong()
      val newEndTimeNs = (sliceCenterTs + halfNewDuration).toLong()
      return TimeSpan(newStartTimeNs, newEndTimeNs)
    }

    return null
  }

  private fun fitCorrection(rangeToFit: TimeSpan?): TimeSpan? {
    return rangeToFit?.let { calculateFitCorrection(it, state.destinationVisibleTime) }
  }

  private fun endWithoutScrolling(timeAxisMove: TimeAxisMove, onEnd: (Boolean) -> Unit, requestId: Long) {
    if (timeAxisMove != TimeAxisMove.JOIN_RUNNING) {
      onEnd(true)
    } else {
      animateTimeAxis(newVisibleTime = null) { completed -> onEnd(completed && requestId == pendingNavId) }
    }
  }

  /**
   * Edges are inclusive. A target taller than the viewport is never fully visible.
   */
  private fun isFullyVisibleFrom(
    targetY: Double,
    targetHeight: Double,
    viewportHeight: Double,
    viewportTop: Double,
  ): Boolean =
    targetY >= viewportTop &&
      targetY + targetHeight <= viewportTop + viewportHeight
}
