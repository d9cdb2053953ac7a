package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import java.awt.Cursor
import java.awt.geom.Rectangle2D
import kotlin.math.max

/**
 * The top panel of one of the trace's areas (the timeline, the pinned tracks, the main tracks): draws its
 * [contentPanel], then the time highlight and the flags over it, and routes the mouse to the content, to the
 * highlight's edges and to drags. A TracePanel shows it; [verticalOffset] is the content's scroll offset there, and
 * mouse positions arrive in the visible area's coordinates.
 */
abstract class RootPanel(
  val state: PerfettoTraceState,
  val highlightHandler: HighlightHandler,
  protected val selectionHandler: TrackSelectionHandler,
) : Panel.Base(), PerfettoTraceState.Listener {
  /** What this root shows. */
  abstract val contentPanel: Panel

  /** Where the track content (the time axis) starts, right of the track titles. */
  open val trackContentX: Double = 280.0

  /** The vertical scroll offset of the content, set by the panel showing this root. */
  var verticalOffset: Double = 0.0

  /** The height drawn: the content's, at least the visible height. */
  val fullHeight: Double
    get() = max(height, contentPanel.preferredHeight)

  override val preferredHeight: Double
    get() = contentPanel.preferredHeight

  init {
    @Suppress("LeakingThis")
    state.addListener(this)
  }

  override fun setSize(width: Double, height: Double) {
    super.setSize(width, height)
    contentPanel.setSize(width, max(height, contentPanel.preferredHeight))
  }

  /** Draws the content, then the highlight and the flags, in content coordinates. */
  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
    contentPanel.render(ctx, repainter)
    val clip: Rectangle2D = ctx.clip.bounds2D
    renderHighlight(ctx, clip)
    renderFlags(ctx)
  }

  abstract fun renderHighlight(ctx: RenderContext, clip: Rectangle2D)

  abstract fun renderFlags(ctx: RenderContext)

  /** Scrolls the content by [deltaPx]; whether it moved. Roots that do not scroll return false. */
  open fun panVertically(deltaPx: Double): Boolean = false

  override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover =
    onMouseMoveWithContentHover(repainter, x, y, mods).second

  /**
   * The content's hover at ([x], [y]) and this root's: over a highlight edge, the resize cursor; else the content's
   * hover with its repaint area moved to the visible area.
   */
  protected fun onMouseMoveWithContentHover(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Pair<Panel.Hover, Panel.Hover> {
    val edgeChanged = highlightHandler.checkHighlightEdgeHovered(x)
    val contentHover = contentPanel.onMouseMove(repainter.translated(0.0, -verticalOffset), x, y + verticalOffset, mods)
    if (highlightHandler.isHighlightEdgeHovered()) {
      return contentHover to object : Panel.Hover {
        override val redraw: Area = Area.FULL
        override val isOverlay: Boolean = false
        override val cursor: Cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)
      }
    }
    val rootHover = contentHover.translated(0.0, -verticalOffset)
    return contentHover to if (edgeChanged) rootHover.withRedraw(Area.FULL) else rootHover
  }

  /** A drag on a highlight edge resizes the highlight; else [onContentDragStart], else the content's own drag. */
  override fun onDragStart(x: Double, y: Double, mods: Int): Panel.Dragger {
    if (highlightHandler.isHighlightEdgeHovered()) return timeSelectDragger(x)
    onContentDragStart(x, y, mods)?.let { return it }
    return contentPanel.onDragStart(x, y + verticalOffset, mods).translated(0.0, -verticalOffset)
  }

  /** This root's own drag from ([x], [y]), or null to leave the drag to the content. */
  open fun onContentDragStart(x: Double, y: Double, mods: Int): Panel.Dragger? = null

  /** A drag that sets the time highlight from [x] (or from the fixed edge when an edge is dragged) to the cursor. */
  protected fun timeSelectDragger(x: Double): Panel.Dragger {
    val fixed = highlightHandler.findHighlightFixedEnd(x)
    return object : Panel.Dragger {
      override fun onDrag(x: Double, y: Double): Area = highlightHandler.updateHighlight(fixed, x)

      override fun onDragEnd(x: Double, y: Double): Area = highlightHandler.updateHighlight(fixed, x)
    }
  }

  private fun Panel.Hover.withRedraw(area: Area): Panel.Hover {
    val hover = this
    return object : Panel.Hover by hover {
      override val redraw: Area = hover.redraw.combine(area)
    }
  }
}
