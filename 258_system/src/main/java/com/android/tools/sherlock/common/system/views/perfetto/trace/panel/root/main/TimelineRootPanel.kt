/*
 * Renders and handles input for the timeline row at the top of the trace, wrapping a single
 * `TimelinePanel` as its content. Highlights and flags are drawn over this row. Mouse handling
 * decides whether a press starts a time-selection drag and whether hovering goes to the flag
 * handler or to the base `RootPanel` behaviour.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.TrackFilterController
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TimelinePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.RootPanel

import java.awt.geom.Rectangle2D

import org.jetbrains.annotations.VisibleForTesting

/** Root panel for the timeline row at the very top of the trace. */
class TimelineRootPanel(
  state: PerfettoTraceState,
  private val flagHandler: FlagHandler,
  highlightHandler: HighlightHandler,
  selectionHandler: TrackSelectionHandler,
  trackFilterController: TrackFilterController,
  showFilterButton: Boolean,
) : RootPanel(state, highlightHandler, selectionHandler) {

  /**
   * Exposed internally so that tests can reach the wrapped timeline directly.
   */
  @VisibleForTesting
  internal val timelinePanel: TimelinePanel =
    TimelinePanel(state, trackFilterController, showFilterButton)

  override val contentPanel: Panel = timelinePanel

  override fun renderHighlight(ctx: RenderContext, clip: Rectangle2D) {
    // Overlays cover the whole root, from x 0 to `width` and down to `fullHeight`. The details
    // call receives only the width.
    highlightHandler.renderHighlightOverlays(ctx, clip, 0.0, width, fullHeight)
    highlightHandler.renderHighlightDetails(ctx, clip, width)
  }

  override fun renderFlags(ctx: RenderContext) {
    // Flags are drawn using the timeline's own height, not the root's.
    flagHandler.renderFlags(ctx, timelinePanel.preferredHeight)
  }

  override fun onContentDragStart(
    x: Double,
    y: Double,
    mods: Int
  ): Panel.Dragger? {
    // A press at or above the timeline's bottom edge starts a time selection; for example, with a
    // timeline height of 40, y of 40 still counts. Below that row, a press starts a drag only
    // while a highlight edge is hovered, and otherwise returns null.
    return if (y <= timelinePanel.preferredHeight || highlightHandler.isHighlightEdgeHovered()) {
      timeSelectDragger(x)
    } else {
      null
    }
  }

  override fun onMouseMove(
    repainter: Panel.Repainter,
    x: Double,
    y: Double,
    mods: Int
  ): Panel.Hover {
    // The flag-hover band covers the bottom 24 units of the timeline, and only for x greater than
    // 280. For example, with a timeline height of 40, the band covers y from 16 to 40.
    return if (
      y >= timelinePanel.preferredHeight - 24.0 &&
      y <= timelinePanel.preferredHeight &&
      x > 280.0
    ) { // Pointer is over the flag strip at the bottom of the timeline.
      flagHandler.flagHover(x, preferredHeight)
    } else {
      // Hovers outside the band fall back to the base `RootPanel` handling.
      super.onMouseMove(repainter, x, y, mods)
    }
  }
}
