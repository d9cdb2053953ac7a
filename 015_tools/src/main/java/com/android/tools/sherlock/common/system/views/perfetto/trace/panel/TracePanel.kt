package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.RootPanel
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import javax.swing.SwingUtilities

/**
 * The Swing component showing a [RootPanel]: draws it (scrolled by the vertical scroll state), hands it the mouse
 * (hovers, clicks, drags) and keeps it sized to the component.
 */
class TracePanel(
  val rootPanel: RootPanel,
  private val verticalScrollModel: ScrollablePanel.VerticalScrollState,
  private val state: PerfettoTraceState,
) : ScrollablePanel(verticalScrollModel, state) {

  /** An overlay to draw over the panels (a transform of the trace component's graphics and what to draw). */
  class Overlay(val transform: AffineTransform, val renderAction: (RenderContext) -> Unit)

  /**
   * Overlays the trace component draws over all panels. This panel draws the overlays of its own content itself
   * (clipped to it), so only those set here are left to the trace component.
   */
  var activeOverlays: List<Overlay> = emptyList()
    private set

  fun setActiveOverlays(overlays: List<Overlay>) {
    activeOverlays = overlays
  }

  private var hover: Panel.Hover = Panel.Hover.NONE
  private var dragger: Panel.Dragger? = null
  private var lastMouse: Point? = null
  private var lastMods = 0

  private val repainter = Panel.Repainter { redraw(it, refreshAtMouse = false) }

  override val contentHeight: Int
    get() = rootPanel.preferredHeight.toInt()

  override val visibleHeight: Int
    get() = height

  init {
    isFocusable = true
    isOpaque = true
    val mouse = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = moveTo(e.point, e.modifiersEx)

      override fun mouseExited(e: MouseEvent) {
        lastMouse = null
        setHover(Panel.Hover.NONE)
      }

      override fun mousePressed(e: MouseEvent) {
        requestFocusInWindow()
        if (SwingUtilities.isLeftMouseButton(e)) {
          val p = toCanvas(e.point)
          dragger = rootPanel.onDragStart(p.x, p.y, e.modifiersEx)
        }
      }

      override fun mouseDragged(e: MouseEvent) {
        val p = toCanvas(e.point)
        dragger?.let { redraw(it.onDrag(p.x, p.y), refreshAtMouse = false) }
      }

      override fun mouseReleased(e: MouseEvent) {
        val p = toCanvas(e.point)
        dragger?.let { redraw(it.onDragEnd(p.x, p.y), refreshAtMouse = false) }
        dragger = null
      }

      override fun mouseClicked(e: MouseEvent) {
        moveTo(e.point, e.modifiersEx)
        val handled = if (SwingUtilities.isRightMouseButton(e)) hover.rightClick(this@TracePanel, e.point) else hover.click(this@TracePanel, e.point)
        if (handled) redraw(Area.FULL, refreshAtMouse = true)
      }
    }
    addMouseListener(mouse)
    addMouseMotionListener(mouse)
  }

  override fun redrawContent() = repaint()

  /** As high as the root's content. */
  override fun getPreferredSize(): java.awt.Dimension = java.awt.Dimension(width, rootPanel.preferredHeight.toInt())

  override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
    super.setBounds(x, y, width, height)
    rootPanel.setSize(width.toDouble(), height.toDouble())
  }

  /** Lays the root out again at this component's size, then repaints (re-reading the hover under the mouse when asked). */
  fun updateLayoutAndRedraw(refreshAtMouse: Boolean) {
    rootPanel.setSize(width.toDouble(), height.toDouble())
    updateVerticalBar()
    redraw(Area.FULL, refreshAtMouse)
  }

  /** Repaints [area] (in the visible area's coordinates); with [refreshAtMouse], the hover under the mouse is read again. */
  fun redraw(area: Area = Area.FULL, refreshAtMouse: Boolean) {
    if (refreshAtMouse) lastMouse?.let { moveTo(it, lastMods) }
    if (area === Area.FULL || area.isEmpty) repaint()
    else repaint(area.x.toInt() - 1, area.y.toInt() - 1, area.width.toInt() + 2, area.height.toInt() + 2)
  }

  fun focusTrace() {
    requestFocusInWindow()
  }

  fun panVertically(deltaPx: Double): Boolean = rootPanel.panVertically(deltaPx)

  /** A point of this component (the canvas) on the screen. */
  fun canvasToScreen(point: Point2D): Point2D.Double {
    val origin = if (isShowing) locationOnScreen else Point(0, 0)
    return Point2D.Double(point.x + origin.x, point.y + origin.y)
  }

  /** A point on the screen in this component's (the canvas's) coordinates. */
  fun screenToCanvas(point: Point2D): Point2D.Double {
    val origin = if (isShowing) locationOnScreen else Point(0, 0)
    return Point2D.Double(point.x - origin.x, point.y - origin.y)
  }

  /** A point of [component] in this component's coordinates. */
  fun swingToCanvas(component: Component, point: Point): Point2D.Double {
    val p = SwingUtilities.convertPoint(component, point, this)
    return Point2D.Double(p.x.toDouble(), p.y.toDouble())
  }

  override fun paintComponent(g: Graphics) {
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      g2.color = Theme.Color.BACKGROUND
      g2.fillRect(0, 0, width, height)
      val offset = verticalScrollModel.vertScrollOffset
      rootPanel.verticalOffset = offset
      val ctx = RenderContext(g2)
      ctx.withTranslation(0.0, -offset) { rootPanel.render(ctx, repainter) }
      ctx.renderOverlays()
    } finally {
      g2.dispose()
    }
  }

  private fun toCanvas(point: Point) = Point2D.Double(point.x.toDouble(), point.y.toDouble())

  private fun moveTo(point: Point, mods: Int) {
    lastMouse = point
    lastMods = mods
    rootPanel.verticalOffset = verticalScrollModel.vertScrollOffset
    setHover(rootPanel.onMouseMove(repainter, point.x.toDouble(), point.y.toDouble(), mods))
  }

  private fun setHover(newHover: Panel.Hover) {
    val old = hover
    if (old !== newHover) old.stop()
    hover = newHover
    cursor = newHover.cursor ?: Cursor.getDefaultCursor()
    redraw(old.redraw.combine(newHover.redraw), refreshAtMouse = false)
  }
}
