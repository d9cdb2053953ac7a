package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelSearchUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.SelectableTrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.geom.Rectangle2D
import kotlin.math.max

/** Width of the sidebar gutter left of the track content. */
private const val SIDEBAR_WIDTH = 280.0

/**
 * A [RootPanel] hosting a [PanelGroup] of track layers as its content.
 *
 * Owns the sidebar gutter, the vertical scroll ([VerticalScrollModel]), flow/highlight/flag
 * overlays, drag-selection, and track-visibility queries.
 */
abstract class TracksRootPanel(
    traceState: PerfettoTraceState,
    highlightHandler: HighlightHandler,
    protected val verticalScrollState: VerticalScrollModel,
    private val flagHandler: FlagHandler,
    private val flowHandler: FlowHandler,
    selectionHandler: TrackSelectionHandler,
    private val isTraceFocused: () -> Boolean = { true },
) : RootPanel(traceState, highlightHandler, selectionHandler), SelectableTrackPanel {

  /** Holds the track layers. */
  val group = PanelGroup()

  override val contentPanel: Panel
    get() = group

  override val trackContentX = SIDEBAR_WIDTH

  override fun setSize(width: Double, height: Double) {
    super.setSize(width, height)
    // `height` is the content viewport; the scroll range is the content's preferred height beyond it.
    val contentHeight = contentPanel.preferredHeight
    contentPanel.setSize(width, height)
    // The trace state only sees the width right of the sidebar.
    state.width = width - SIDEBAR_WIDTH
    verticalScrollState.maxVertScrollOffset = max(0.0, contentHeight - height)
  }

  override fun collectAreaTrackIds(area: Area): Set<String> {
    // The area is in viewport coordinates and row y values are in content coordinates, so it is
    // shifted down by the scroll offset.
    val contentArea = area.translate(0.0, verticalScrollState.vertScrollOffset)
    // Insertion order keeps the IDs in row order before related IDs are appended.
    val ids = LinkedHashSet<String>()
    PanelSearchUtils.forEachTrackRow(group) { id, content, y ->
      if (!contentArea.intersect(SIDEBAR_WIDTH, y, width - SIDEBAR_WIDTH, content.preferredHeight).isEmpty) {
        ids.add(id)
      }
    }
    addRelatedTrackIds(group, ids)
    return ids
  }

  /**
   * Expands an ID set with its related tracks: a marked group adds all its descendants, and a
   * marked descendant adds its enclosing groups.
   */
  internal fun withRelatedTrackIds(ids: Collection<String>): Set<String> =
      ids.toMutableSet().also { addRelatedTrackIds(group, it) }

  /**
   * Calls [action] for each track row intersecting the visible viewport, together with whether
   * the row is fully visible.
   */
  internal fun forEachVisibleTrackRow(action: (String, Boolean) -> Unit) {
    // With a zero-height viewport no row is reported.
    if (height <= 0.0) return
    val top = verticalScrollState.vertScrollOffset
    val bottom = top + height
    PanelSearchUtils.forEachTrackRow(group) { id, content, y ->
      val rowBottom = y + content.preferredHeight
      // Partly visible rows count. For example, with top 100 and height 500, a 40 px row at y 580
      // is reported as not fully visible.
      if (rowBottom > top && y < bottom) {
        action(id, y >= top && rowBottom <= bottom)
      }
    }
  }

  override fun collectSelection(
      builder: Selection.CombiningBuilder,
      trackIds: Set<String>,
      range: TimeSpan,
  ) {
    PanelSearchUtils.forEachTrackRow(group) { id, content, _ ->
      if (id in trackIds && content is Selectable) {
        content.computeSelection(builder, range)
      }
    }
  }

  // Returns whether this panel or any descendant is in ids. parentSelected pushes a marked group
  // down to every descendant.
  private fun addRelatedTrackIds(panel: Panel, ids: MutableSet<String>, parentSelected: Boolean = false): Boolean =
      when (panel) {
        is TrackUiFactory.Single<*> -> {
          if (parentSelected) ids.add(panel.id)
          panel.id in ids
        }
        is TrackUiFactory.Group<*> -> {
          val groupSelected = parentSelected || panel.id in ids
          // Children are visited even when the group is already marked, so that all its
          // descendants get added.
          val childSelected = addRelatedTrackIds(panel.children, ids, groupSelected)
          if (!groupSelected && !childSelected) {
            false
          } else {
            // A group is added when it is marked itself or when any child is.
            ids.add(panel.id)
            true
          }
        }
        is Panel.Grouper -> {
          // Every unfiltered child is visited so that all related IDs get added.
          var anySelected = false
          // Filtered children are skipped, so their IDs are never added or counted.
          for (index in 0..<panel.count) {
            if (!panel.isFiltered(index) && addRelatedTrackIds(panel.getPanelAt(index), ids, parentSelected)) {
              anySelected = true
            }
          }
          anySelected
        }
        else -> false
      }

  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
    // Call super.render() first; flows and the selection overlay are drawn on top of it.
    super.render(ctx, repainter)

    val clip: Rectangle2D = ctx.clip.bounds2D

    flowHandler.renderFlows(ctx, clip, this)

    // A drag-selection is drawn as an overlay, shifted from viewport into content coordinates.
    val viewportSelection = selectionHandler.getSelectionArea(this)
    if (!viewportSelection.isEmpty) {
      val contentSelection = viewportSelection.translate(0.0, verticalScrollState.vertScrollOffset)
      ctx.addOverlay(contentSelection) { overlayCtx ->
        overlayCtx.fillRect(
          contentSelection.x,
          contentSelection.y,
          contentSelection.width,
          contentSelection.height,
          Theme.Color.SELECTION_BACKGROUND,
        )
      }
    }
  }

  override fun renderHighlight(ctx: RenderContext, clip: Rectangle2D) {
    // Highlights are scoped to this root's group and span the full content height.
    highlightHandler.renderHighlightOverlays(
        ctx, clip, 0.0, width, fullHeight, group)
  }

  /** Draws flag lines spanning the full content height. */
  override fun renderFlags(ctx: RenderContext) {
    flagHandler.renderFlagLines(ctx, fullHeight)
  }

  override fun panVertically(deltaPx: Double): Boolean {
    // scrollToY returns whether the offset actually moved.
    return verticalScrollState.scrollToY(verticalScrollState.vertScrollOffset + deltaPx)
  }

  override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val (contentHover, rootHover) = onMouseMoveWithContentHover(repainter, x, y, mods)

    // This is the platform's menu-shortcut modifier, such as Ctrl or Command.
    val primaryModifierMask = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
    // Ignore primary modifiers and SHIFT which triggers a drag.
    val ignoredModifiersMask = primaryModifierMask or InputEvent.SHIFT_DOWN_MASK

    // Reset selection when the user clicks an area without any track, while the trace view is focused.
    return if (x >= SIDEBAR_WIDTH && contentHover == Panel.Hover.NONE && mods and ignoredModifiersMask == 0)
      // The && short-circuits, so selections are only reset while the trace view is focused.
      rootHover.withClick { isTraceFocused() && state.resetSelections() }
    else rootHover
  }

  /** Track-selection drags start only with SHIFT held. */
  override fun onContentDragStart(x: Double, y: Double, mods: Int): Panel.Dragger? =
      if (mods and InputEvent.SHIFT_DOWN_MASK != 0) selectionDragger(x, y) else null

  private fun selectionDragger(sx: Double, sy: Double): Panel.Dragger {
    // The drag is registered with the handler before any onDrag call can reach it.
    selectionHandler.startDrag(this, sx, sy)
    return object : Panel.Dragger {
      override fun onDrag(x: Double, y: Double): Area {
        selectionHandler.updateDrag(this@TracksRootPanel, x, y)
        // The full area is returned because the selection rectangle can grow or shrink anywhere.
        return Area.FULL
      }

      override fun onDragEnd(x: Double, y: Double): Area {
        selectionHandler.finishDrag()
        return Area.FULL
      }
    }
  }
}
