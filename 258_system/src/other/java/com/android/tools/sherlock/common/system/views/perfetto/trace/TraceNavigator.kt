package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelSearchUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.intellij.util.application
import kotlin.math.max
import org.jetbrains.annotations.VisibleForTesting

/**
 * Handles programmatic panning, scrolling, and precision zooming within the trace viewer.
 */
class TraceNavigator(
  private val state: PerfettoTraceState,
  private val mainVerticalScrollState: VerticalScrollModel
) {
  fun navigateToSlice(
    sourceTrackId: Long? = null,
    targetSlice: FlowEndpoint,
    searchablePanel: PanelGroup,
    updateSelection: Boolean = true,
    zoomToFit: Boolean = true,
    redraw: () -> Unit
  ) {
    val targetTrackId = targetSlice.trackId
    val panel = PanelSearchUtils.findAndExpandTrack(searchablePanel, targetTrackId, true) ?: return
    val targetPanel = panel
    val sliceTrack = targetPanel.sliceTrack

    // The selection is set only after the track is initialized, so getSlice can resolve the slice
    // id. Panel Y positions are read later on the UI thread, not at this point.
    MoreFutures.transform(sliceTrack.initialize()) {
      if (updateSelection) {
        state.setSelections(sliceTrack.selectionType, sliceTrack.getSlice(targetSlice.sliceId))
      }
      application.invokeLater {
        // If the target track has no Y position, neither scrolling nor zooming happens.
        val targetY = PanelSearchUtils.findPanelYByTrackId(searchablePanel, targetTrackId) ?: return@invokeLater
        val sourceY = sourceTrackId?.let { PanelSearchUtils.findPanelYByTrackId(searchablePanel, it) }
        adjustViewport(targetSlice, targetPanel, sourceY, targetY, searchablePanel, zoomToFit, redraw)
      }
    }
  }

  /**
   * Updates scroll coordinates and viewport zoom state to ensure a slice is legible without overwhelming the screen.
   */
  private fun adjustViewport(
    targetSlice: FlowEndpoint,
    targetPanel: SlicePanel<*>,
    sourceY: Double?,
    targetY: Double,
    searchablePanel: PanelGroup,
    zoomToFit: Boolean,
    redraw: () -> Unit
  ) {
    val scrollY = if (sourceY != null) {
      // A source below the target pins the target to the top of the view. Otherwise the target
      // sits at the bottom with a 4 px margin. Without a source it is centred, so height 600,
      // panel 40 and targetY 1000 give scrollY 720.
      if (sourceY > targetY) targetY else (targetY - searchablePanel.height + targetPanel.preferredHeight + 4.0)
    } else {
      targetY - (searchablePanel.height - targetPanel.preferredHeight) / 2.0
    }

    // Bump vertical bounds if preferred height has grown (e.g. expanding nested tracks)
    val trueMaxScrollOffset = max(0.0, searchablePanel.preferredHeight - searchablePanel.height)
    // The limit is only ever raised here, so a larger preferredHeight can be reached by the scroll
    // below.
    if (mainVerticalScrollState.maxVertScrollOffset < trueMaxScrollOffset) {
      mainVerticalScrollState.maxVertScrollOffset = trueMaxScrollOffset
    }
    mainVerticalScrollState.scrollToYSmooth(scrollY, redraw)

    val newVisibleTime = if (zoomToFit) {
      calculateZoomCorrection(targetSlice)
    } else {
      calculatePanCorrection(targetSlice)
    }
    // A null correction leaves the visible time unchanged.
    if (newVisibleTime != null) {
      state.visibleTime = newVisibleTime
    }
  }

  /**
   * Shifts the visible timeline window so the target slice becomes centered, preserving current zoom level.
   *
   * @return the updated [TimeSpan], or null if the target slice is already entirely visible
   */
  fun calculatePanCorrection(targetSlice: FlowEndpoint): TimeSpan? {
    // For example, a visible span of 0..1000 and a slice at 1500..1700 give centre 1600 and a new
    // start of 1100. That window is then shifted to stay inside the trace time, keeping its
    // duration.
    val isSliceFullyVisible = state.visibleTime.contains(TimeSpan(targetSlice.sliceStartTs, targetSlice.sliceEndTs))
    if (!isSliceFullyVisible) {
      val targetSliceDurNs = targetSlice.sliceEndTs - targetSlice.sliceStartTs
      val sliceCenterTs = targetSlice.sliceStartTs + (targetSliceDurNs / 2.0)
      val halfVisibleDuration = state.visibleTime.durationNs / 2.0
      val newStartTimeNs = (sliceCenterTs - halfVisibleDuration).toLong()
      return state.visibleTime.moveTo(newStartTimeNs).boundedByPreservingDuration(state.traceTime)
    }
    return null
  }

  /**
   * Adjusts zoom window to establish an ideal visual width (between [MIN_SLICE_WIDTH_PX] and [MAX_SLICE_WIDTH_PX])
   * centered on the target slice.
   *
   * @return the updated [TimeSpan], or null if current zoom level is already within legible bounds
   */
  @VisibleForTesting
  fun calculateZoomCorrection(targetSlice: FlowEndpoint): TimeSpan? {
    val targetSliceDurNs = targetSlice.sliceEndTs - targetSlice.sliceStartTs
    // A zero or negative duration is treated as 1000 ns, so the pixel width and the new window are
    // never empty. The centre still uses the raw duration, so an instant slice is centred on its
    // start.
    val durNs = if (targetSliceDurNs <= 0) MIN_ZOOM_DURATION_NS.toLong() else targetSliceDurNs
    val slicePixelWidth = state.durationToDeltaPx(durNs)
    val isSliceFullyVisible = state.visibleTime.contains(TimeSpan(targetSlice.sliceStartTs, targetSlice.sliceEndTs))
    // A correction is needed when the slice is cut off, or when it is narrower than 50 px or wider
    // than 600 px.
    val isCorrectionNeeded = !isSliceFullyVisible || (slicePixelWidth !in MIN_SLICE_WIDTH_PX..MAX_SLICE_WIDTH_PX)

    if (isCorrectionNeeded) {
      val sliceCenterTs = targetSlice.sliceStartTs + (targetSliceDurNs / 2.0)
      // The new window is six times the slice duration, so the slice fills a sixth of it. For
      // example, a slice at 2000..3000 gives a window of -500..5500, which is then shifted to stay
      // inside the trace time, keeping its duration.
      val halfNewDuration = (durNs * VIEWPORT_DURATION_MULTIPLIER) / 2.0
      val newStartTimeNs = (sliceCenterTs - halfNewDuration).toLong()
      val newEndTimeNs = (sliceCenterTs + halfNewDuration).toLong()
      return TimeSpan(newStartTimeNs, newEndTimeNs).boundedByPreservingDuration(state.traceTime)
    }
    return null
  }

  companion object {
    @VisibleForTesting
    const val MIN_SLICE_WIDTH_PX = 50.0
    @VisibleForTesting
    const val MAX_SLICE_WIDTH_PX = 600.0
    private const val VIEWPORT_DURATION_MULTIPLIER = 6.0
    private const val MIN_ZOOM_DURATION_NS = 1000L
  }
}
