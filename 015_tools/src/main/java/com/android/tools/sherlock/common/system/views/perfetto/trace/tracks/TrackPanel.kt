package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.KeyValueGridTooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitledPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.OutlineType
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The panel of one track: its title sits in the label column on the left, its content
 * ([renderTrack], [onTrackMouseMove]) to the right of it, drawn in its own coordinates.
 */
abstract class TrackPanel<T : TrackPanel<T>>(protected val state: PerfettoTraceState) :
  Panel.Base(), TitledPanel, CopyablePanel<T> {

  interface Listener {
    /** The track asked to show (or hide) its details. */
    fun onTrackExpanded(expanded: Boolean)
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  /** The text shown when the title is hovered. */
  open val tooltipText: String?
    get() = null

  /** Words that a track filter also matches, beside the title. */
  open val tags: List<String>
    get() = emptyList()

  /** A short word shown under the title, telling what kind of track this is. */
  open val trackChipText: String?
    get() = null

  /** The height of the track's content. */
  abstract val trackHeight: Double

  override val preferredHeight: Double
    get() = maxOf(trackHeight, MIN_HEIGHT)

  protected abstract fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double)

  protected open fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover =
    Panel.Hover.NONE

  protected open fun onTrackDragStart(x: Double, y: Double, mods: Int): Panel.Dragger = Panel.Dragger.NONE

  /** A new panel for the same track. */
  protected abstract fun copy(): T

  override fun copy(depth: Int): T = copy()

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  /** Tells the listeners that the track wants its details shown or hidden. */
  protected fun fireTrackExpanded(expanded: Boolean) = listeners.forEach { it.onTrackExpanded(expanded) }

  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
    val contentWidth = width - LABEL_WIDTH
    if (contentWidth <= 0) return
    ctx.withClip(LABEL_WIDTH, 0.0, contentWidth, height) {
      ctx.withTranslation(LABEL_WIDTH, 0.0) {
        renderTrack(ctx, repainter.translated(LABEL_WIDTH, 0.0), contentWidth, height)
      }
    }
  }

  override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover =
    if (x < LABEL_WIDTH) Panel.Hover.NONE
    else onTrackMouseMove(repainter.translated(LABEL_WIDTH, 0.0), x - LABEL_WIDTH, y, mods).translated(LABEL_WIDTH, 0.0)

  override fun onDragStart(x: Double, y: Double, mods: Int): Panel.Dragger =
    if (x < LABEL_WIDTH) Panel.Dragger.NONE
    else onTrackDragStart(x - LABEL_WIDTH, y, mods).translated(LABEL_WIDTH, 0.0)

  /** Repaints this panel once a track's data has arrived. */
  internal fun <D> onUiThread(repainter: Panel.Repainter): Track.OnUiThread<D> = repainter.onUiThread()

  /** A [KeyValueGridTooltip] of [rows] placed beside the pointer at [x] like [calculateTooltipArea]. */
  protected fun createKeyValueGridTooltip(
    x: Double,
    rows: List<KeyValueGridTooltip.RowInput>,
    legendSize: Double,
    rowGap: Double,
    cursorWidth: Double,
    margin: Double,
  ): Tooltip {
    val probe = KeyValueGridTooltip(rows, legendSize, rowGap, 0.0, 0.0)
    val area = calculateTooltipArea(probe.area.width, probe.area.height, x, cursorWidth, margin)
    return KeyValueGridTooltip(rows, legendSize, rowGap, area.x, area.y)
  }

  /** What a hover at [x] must repaint: the [cursorWidth] wide column under the pointer and the tooltip. */
  protected fun calculateRedrawAreaWithCursor(x: Double, cursorWidth: Double, tooltipArea: Area, height: Double): Area =
    Area(x - cursorWidth / 2, 0.0, cursorWidth, height).combine(tooltipArea)

  /**
   * The box of a [contentWidth] x [contentHeight] tooltip beside the pointer at [xPos]: right of
   * the [cursorWidth] wide pointer plus [tooltipMargin], or left of it when it would pass the right
   * edge of the track; at [tooltipMargin] from the top.
   */
  protected fun calculateTooltipArea(
    contentWidth: Double,
    contentHeight: Double,
    xPos: Double,
    cursorWidth: Double,
    tooltipMargin: Double,
  ): Area {
    val right = xPos + cursorWidth + tooltipMargin
    val x = if (right + contentWidth <= width - LABEL_WIDTH) right else maxOf(0.0, xPos - tooltipMargin - contentWidth)
    return Area(x, tooltipMargin, contentWidth, contentHeight)
  }

  /**
   * A tooltip of [text] at [margin] from the pointer at (x, y), moved to the pointer's left when it
   * would pass the right edge of the track.
   */
  protected fun createBoundsAwareTooltip(text: String, x: Double, y: Double, margin: Double): Tooltip {
    val tooltip = Tooltip.forText(text, x + margin, y + margin)
    val contentWidth = width - LABEL_WIDTH
    return if (tooltip.area.x + tooltip.area.width <= contentWidth) tooltip
    else Tooltip.forText(text, maxOf(0.0, x - margin - tooltip.area.width), y + margin)
  }

  /** Outlines the selected slices, [height] high, over the drawn slices. */
  internal fun drawSelectedSliceOutlines(ctx: RenderContext, sliceOutlines: List<SliceSelectionOutline?>, height: Double) {
    for (outline in sliceOutlines.filterNotNull()) {
      when (outline.type) {
        OutlineType.RECTANGLE -> drawOutline(ctx, outline.x, outline.y, outline.width, height)
        OutlineType.DIAMOND -> {
          val cx = outline.x + outline.width / 2
          val cy = outline.y + height / 2
          ctx.setColor(Theme.Color.MAIN_TRACK_SELECTION)
          ctx.drawLine(cx - outline.width / 2, cy, cx, cy - height / 2)
          ctx.drawLine(cx, cy - height / 2, cx + outline.width / 2, cy)
          ctx.drawLine(cx + outline.width / 2, cy, cx, cy + height / 2)
          ctx.drawLine(cx, cy + height / 2, cx - outline.width / 2, cy)
        }
      }
    }
  }

  private fun drawOutline(ctx: RenderContext, x: Double, y: Double, w: Double, h: Double) {
    ctx.setColor(Theme.Color.MAIN_TRACK_SELECTION)
    ctx.drawLine(x, y, x + w, y)
    ctx.drawLine(x, y + h - 1, x + w, y + h - 1)
    ctx.drawLine(x, y, x, y + h)
    ctx.drawLine(x + w, y, x + w, y + h)
  }

  companion object {
    /** The width of the label column holding the track titles. */
    const val LABEL_WIDTH = 280.0
    private const val MIN_HEIGHT = 25.0
  }
}
