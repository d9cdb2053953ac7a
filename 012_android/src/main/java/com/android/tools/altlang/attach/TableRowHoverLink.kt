/*
 * Shows a small link icon over one cell of a JBTable once the pointer rests on a row, resolves
 * that row's navigation target in a coroutine, and fades the icon in. Mouse motion picks a view
 * row, checks that it has a spec and icon bounds, stores it as pending and restarts a one-shot
 * dwell timer; when that fires, a job resolves the link and posts back to the EDT, which shows the
 * icon only if the pending row and spec are unchanged. The pending fields track the row being
 * resolved and the current fields the row whose icon is visible. Model, hierarchy and exit events
 * move or hide the icon, and hideHoverLink resets both sets of fields, the timers and the job.
 */
package com.android.tools.altlang.attach

import com.intellij.ide.setToolTipText
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.UIUtil
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.event.TableModelListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A "link" icon that fades in on hover **to the right of the rendered text** in a specific cell
 * and navigates to the target resolved for that row.
 *
 * Hard parts:
 * 1) Hover intent: short dwell before resolving
 * 2) Async target resolution with cancellation + result validity checks
 */
class TableRowHoverLink(
    private val table: JBTable,
    private val resolver: DapTargetLinkResolver?,
    private val scope: CoroutineScope?,
    private val columnIndexForViewRow: (Int) -> Int,
    private val specForModelRow: (Int) -> RowTargetSpec?,
    parentDisposable: Disposable? = null,
) : Disposable {
  /**
   * Checked by the timers, the motion and model listeners and the posted show step, so callbacks
   * that arrive after dispose do nothing.
   */
  @Volatile private var isDisposed = false

  /**
   * Describes the row whose icon is visible; -1 and null mean no icon is shown, and currentLink is
   * what a click navigates to.
   */
  private var currentHoveredRow = -1
  private var currentSpec: RowTargetSpec? = null
  private var currentLink: DapTargetLink? = null

  /**
   * Names the row waiting on the dwell timer or the resolve job; a resolved link is shown only if
   * these still equal the values captured when the job started.
   */
  internal var pendingRow = -1
  internal var pendingSpec: RowTargetSpec? = null
  internal var resolveJob: Job? = null

  /**
   * Kept so each fade tick repaints with the right alpha and hover color.
   */
  private var fadeAlpha = 0f
  private var isButtonHovered = false
  internal val linkButton =
      JBLabel(LinkIcon(hovered = false, alpha = 1f)).apply {
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        isOpaque = false
        isVisible = false
      }

  /**
   * Each tick builds a new LinkIcon, because LinkIcon fixes its alpha and hover state at
   * construction.
   */
  internal val fadeTimer =
      javax.swing.Timer(FADE_TICK_MS, null).apply {
        addActionListener {
          if (isDisposed) {
            stop()
            return@addActionListener
          }
          fadeAlpha = (fadeAlpha + FADE_STEP).coerceAtMost(1f)
          linkButton.icon = LinkIcon(hovered = isButtonHovered, alpha = fadeAlpha)
          linkButton.repaint()
          if (fadeAlpha >= 1f) stop()
        }
      }

  /**
   * One-shot timer, and mouseMoved restarts it, so the pointer must rest HOVER_DELAY_MS on a row
   * before resolution begins.
   */
  internal val hoverTimer =
      javax.swing.Timer(HOVER_DELAY_MS) { onHoverTimerFired() }.apply {
        isRepeats = false
      }

  private val tableMouseMotionListener =
      object : MouseMotionAdapter() {
        override fun mouseMoved(e: MouseEvent) {
          if (isDisposed) return
          val p = e.point

          // If the pointer is over our overlay button, don't attempt to “re-anchor” or schedule
          // anything.
          if (linkButton.isVisible && linkButton.bounds.contains(p)) return

          val row = table.rowAtPoint(p)
          // rowAtPoint gives -1 below the last row, which hides the icon.
          if (row !in 0 until table.rowCount) {
            hideHoverLink()
            return
          }

          if (row == currentHoveredRow && linkButton.isVisible) return
          // Without this guard every small move within a row would cancel the job and restart the
          // dwell, and the link would never appear while the pointer drifts.
          if (row == pendingRow && (hoverTimer.isRunning || resolveJob?.isActive == true)) return

          val modelRow = table.convertRowIndexToModel(row)
          val spec = if (modelRow >= 0) specForModelRow(modelRow) else null
          // Rows with no spec, an out-of-range column or an empty KnownTarget display name get no
          // icon.
          if (spec == null || computeHoverLinkBounds(row) == null) {
            hideHoverLink()
            return
          }

          // Reset state and start a dwell timer for hovering this row.
          fadeTimer.stop()
          // Cancelling the old job also makes its posted result fail the pending check, because
          // pendingRow and pendingSpec change below.
          resolveJob?.cancel()
          linkButton.isVisible = false
          currentHoveredRow = -1
          currentSpec = null
          currentLink = null

          pendingRow = row
          pendingSpec = spec
          hoverTimer.restart()
        }
      }

  // Navigate on a left click over the link button; hide when the pointer leaves the table.
  private val tableMouseListener =
      object : MouseAdapter() {
        // The button sits inside the table, so a press that reaches the table within its bounds is
        // treated as a click on the link.
        override fun mousePressed(e: MouseEvent) {
          if (!SwingUtilities.isLeftMouseButton(e)) return
          if (!linkButton.isVisible) return
          if (!linkButton.bounds.contains(e.point)) return
          val link = currentLink ?: return
          e.consume()
          link.navigate()
        }

        override fun mouseExited(e: MouseEvent) {
          // Moving from the table onto the overlay button counts as an exit, and this check keeps
          // the icon visible in that case.
          if (linkButton.bounds.contains(e.point)) return
          hideHoverLink()
        }
      }

  // Keep icon aligned if table changes.
  private val tableModelListener =
      TableModelListener {
        if (isDisposed) return@TableModelListener
        val rowCount = table.rowCount

        // A visible icon stays only if its row still maps to an equal spec; bounds are recomputed
        // because the rendered text width may have changed, and a re-sorted row that now holds
        // another spec hides it.
        if (currentHoveredRow in 0 until rowCount) {
          val modelRow = table.convertRowIndexToModel(currentHoveredRow)
          val spec = if (modelRow >= 0) specForModelRow(modelRow) else null
          val bounds =
              if (spec != null && spec == currentSpec) computeHoverLinkBounds(currentHoveredRow) else null
          if (bounds != null) {
            linkButton.bounds = bounds
          } else {
            hideHoverLink()
          }
          return@TableModelListener
        }

        // A pending hover survives only while its view row still maps to pendingSpec; otherwise
        // hideHoverLink cancels the timer and job.
        if (pendingRow in 0 until rowCount && (hoverTimer.isRunning || resolveJob?.isActive == true)) {
          val modelRow = table.convertRowIndexToModel(pendingRow)
          if (modelRow >= 0 && specForModelRow(modelRow) == pendingSpec) return@TableModelListener
        }

        hideHoverLink()
      }

  private val hierarchyListener =
      java.awt.event.HierarchyListener { e ->
        if (e.changeFlags and java.awt.event.HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() == 0L) return@HierarchyListener
        if (!table.isDisplayable) hideHoverLink()
      }

  init {
    parentDisposable?.let { Disposer.register(it, this) }

    // As a child of the table the button paints over the cells, and its bounds use table
    // coordinates, as computeHoverLinkBounds returns.
    table.add(linkButton)
    // Navigates on a left press on the button itself and swaps the icon to the hover color,
    // keeping the current fade alpha.
    linkButton.addMouseListener(
        object : MouseAdapter() {
          override fun mousePressed(e: MouseEvent) {
            if (!SwingUtilities.isLeftMouseButton(e)) return
            val link = currentLink ?: return
            e.consume()
            link.navigate()
          }

          override fun mouseEntered(e: MouseEvent) {
            isButtonHovered = true
            linkButton.icon = LinkIcon(hovered = true, alpha = fadeAlpha)
            linkButton.repaint()
          }

          override fun mouseExited(e: MouseEvent) {
            isButtonHovered = false
            linkButton.icon = LinkIcon(hovered = false, alpha = fadeAlpha)
            linkButton.repaint()
          }
        })
    table.addMouseMotionListener(tableMouseMotionListener)
    table.addMouseListener(tableMouseListener) // hover cleanup (exit + click)
    table.addHierarchyListener(hierarchyListener) // table no longer displayable
    table.model.addTableModelListener(tableModelListener)
  }

  // Called when the pointer has been hovering long enough (HOVER_DELAY_MS); triggers target
  // resolution and then displays the link.
  private fun onHoverTimerFired() {
    if (isDisposed) return
    val row = pendingRow
    val spec = pendingSpec ?: return
    val activeResolver = resolver ?: return
    // With no resolver or scope the icon is never shown.
    val uiScope = scope ?: return
    if (row !in 0 until table.rowCount) return

    resolveJob?.cancel()
    resolveJob =
        uiScope.launch(Dispatchers.Default) {
          val link =
              when (spec) {
                is RowTargetSpec.KnownTarget -> activeResolver.resolveForTarget(spec.targetId, spec.displayName)
                is RowTargetSpec.Identify -> activeResolver.resolveForQuery(spec.query)
              }

          // A null link shows nothing, but the pending fields stay set while the timer and job are
          // idle, so the next move within the same row passes the guard in mouseMoved and retries.
          if (link == null) return@launch

          // Show on EDT after resolution (cheap), if still valid.
          UIUtil.invokeLaterIfNeeded {
            if (isDisposed) return@invokeLaterIfNeeded
            if (pendingRow != row || pendingSpec != spec) return@invokeLaterIfNeeded
            if (row !in 0 until table.rowCount) return@invokeLaterIfNeeded
            // Bounds are recomputed because the table may have changed while the target was
            // resolving.
            val bounds = computeHoverLinkBounds(row) ?: return@invokeLaterIfNeeded
            showHoverLink(row, spec, link, bounds)
          }
        }
  }

  // Renders and positions the small link glyph just to the right of the rendered text for the hovered
  // row.
  internal fun showHoverLink(viewRow: Int, spec: RowTargetSpec, link: DapTargetLink, bounds: Rectangle) {
    if (isDisposed) return
    currentHoveredRow = viewRow
    currentSpec = spec
    currentLink = link
    // The fade starts at FADE_STEP, not zero, so the first frame is already visible; the pending
    // fields are left set.
    fadeAlpha = FADE_STEP
    isButtonHovered = false
    linkButton.icon = LinkIcon(hovered = false, alpha = fadeAlpha)
    linkButton.setToolTipText(HtmlChunk.text(link.tooltipText))
    linkButton.bounds = bounds
    linkButton.isVisible = true
    fadeTimer.restart()
    table.repaint()
  }

  /**
   * Clears both pending and current state, stops both timers and cancels the job; calling it twice
   * does no harm.
   */
  internal fun hideHoverLink() {
    hoverTimer.stop()
    fadeTimer.stop()
    resolveJob?.cancel()
    resolveJob = null
    linkButton.isVisible = false
    currentHoveredRow = -1
    currentSpec = null
    currentLink = null
    pendingRow = -1
    pendingSpec = null
    isButtonHovered = false
  }

  override fun dispose() {
    // Set before cleanup so a queued timer tick or posted show step that runs afterwards exits.
    isDisposed = true
    hideHoverLink()
    table.removeMouseMotionListener(tableMouseMotionListener)
    table.removeMouseListener(tableMouseListener)
    table.removeHierarchyListener(hierarchyListener)
    table.model.removeTableModelListener(tableModelListener)
    table.remove(linkButton)
  }

  // Compute on-demand bounds of hover link.
  internal fun computeHoverLinkBounds(viewRow: Int): Rectangle? {
    if (viewRow !in 0 until table.rowCount) return null
    val modelRow = table.convertRowIndexToModel(viewRow)
    if (modelRow < 0) return null
    val spec = specForModelRow(modelRow) ?: return null

    if (spec is RowTargetSpec.KnownTarget && spec.displayName.isEmpty()) return null

    val viewCol = columnIndexForViewRow(viewRow)
    if (viewCol !in 0 until table.columnCount) return null

    val cellRect = table.getCellRect(viewRow, viewCol, false)
    val renderer = table.getCellRenderer(viewRow, viewCol)

    // EDT-only call (already true for mouse events and scheduled timer callbacks).
    val comp = table.prepareRenderer(renderer, viewRow, viewCol)
    // The preferred width of the prepared renderer stands for the width of the rendered text.
    val contentWidth = comp.preferredSize.width
    val left = cellRect.x + ICON_MARGIN
    val right = cellRect.x + cellRect.width - ICON_SIZE - ICON_MARGIN
    val rightClamped = right.coerceAtLeast(left)
    // For example, a cell at x=100 that is 200 wide with content 80: left=104, right=282, x=186;
    // content 300 clamps to 282. A cell 10 wide gives right=92, so rightClamped=104 and the icon
    // sits at the left margin.
    val x = (cellRect.x + contentWidth + ICON_GAP).coerceIn(left, rightClamped)
    // Centers vertically; a cell 20 high puts the icon 3 pixels below its top.
    val y = cellRect.y + (cellRect.height - ICON_SIZE) / 2
    return Rectangle(x, y, ICON_SIZE, ICON_SIZE)
  }

  class LinkIcon(
      private val hovered: Boolean,
      private val alpha: Float = 1f,
  ) : Icon {
    override fun getIconWidth(): Int = ICON_SIZE

    override fun getIconHeight(): Int = ICON_SIZE

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      // Draws on a copy of the graphics, disposed in finally, so the composite, stroke and color
      // do not leak to the caller.
      val g2 = (g.create() as? Graphics2D) ?: return
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val clamped = alpha.coerceIn(0f, 1f)
        if (clamped < 1f) {
          g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamped)
        }
        g2.color = if (hovered) HOVERED_COLOR else NORMAL_COLOR
        g2.stroke = BasicStroke(STROKE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // Two rounded rectangles offset diagonally, joined by a short line, all inside the
        // ICON_SIZE square.
        g2.drawRoundRect(x + 5, y + 2, 6, 4, 2, 2)
        g2.drawRoundRect(x + 2, y + 7, 6, 4, 2, 2)
        g2.drawLine(x + 5, y + 8, x + 8, y + 5)
      } finally {
        g2.dispose()
      }
    }

    // Static consts
    private companion object {
      /**
       * Light-theme and dark-theme color pairs.
       */
      val NORMAL_COLOR = JBColor(0x808080, 0x8A8A8A)
      val HOVERED_COLOR = JBColor(0x222222, 0xDFDFDF)
      const val STROKE_WIDTH = 1.3f // Button stroke width.
    }
  }

  companion object {
    private const val HOVER_DELAY_MS = 100
    private const val FADE_TICK_MS = 16
    /**
     * Starting at 0.25, three 16 ms ticks reach full opacity, about 48 ms.
     */
    private const val FADE_STEP = 0.25f

    /**
     * Used both for the icon's size and for the bounds given to the button.
     */
    const val ICON_SIZE = 14
    // How far to move the link icon *right* from the end of the text.
    private const val ICON_GAP = 6
    // Inset from the left and right edges of the cell.
    private const val ICON_MARGIN = 4
  }
}
