package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.Disposable
import java.awt.geom.Rectangle2D
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Encapsulates highlighted time span logic.
 *
 * Tracks the current [highlight] and [areaTrackIds] (the track IDs included in an area
 * selection), listens to [PerfettoTraceState.Listener] for state changes, and manages
 * cursor interaction (dragging/hovering edges). Also renders the highlight overlays and details.
 */
class HighlightHandler(
  @get:VisibleForTesting val state: PerfettoTraceState, val contentOffset: Double
) : PerfettoTraceState.Listener, Disposable {

  companion object {
    /**
     * Maximum distance from the edge of the highlight, in pixels, to consider an edge for a
     * drag-resize operation.
     */
    @VisibleForTesting
    const val HIGHLIGHT_EDGE_NEARBY_WIDTH_PX = 10.0

    // region Highlight Layout Constants

    /** Top and bottom y positions of the highlight edge ticks, in pixels. */
    private const val HIGHLIGHT_TOP_PX = 22.0
    private const val HIGHLIGHT_BOTTOM_PX = 30.0

    /** Y position of the center rule and the duration label, in pixels. */
    private const val HIGHLIGHT_CENTER_PX = 26.0

    /** The padding around the duration label, in pixels. */
    private const val HIGHLIGHT_PADDING_PX = 3.0

    // endregion
  }

  /**
   * The current highlight in trace coordinates. If it equals [TimeSpan.ZERO], there is no
   * highlight.
   */
  var highlight: TimeSpan = TimeSpan.ZERO
    private set

  /**
   * The track IDs included in the current area (drag-select) selection. Empty when there is no
   * area selection active -- note that [highlight] may still be meaningful in this case.
   */
  var areaTrackIds: Set<String> = emptySet()
    private set

  /** Whether an area-style selection is currently active. */
  val hasAreaSelection: Boolean
    get() = areaTrackIds.isNotEmpty()

  private val listeners = mutableListOf<Listener>()

  /**
   * The start of the area highlight is hovered by the cursor.
   *
   * The value is only meaningful if the cursor is near an edge of the highlight (see
   * [HIGHLIGHT_EDGE_NEARBY_WIDTH_PX]).
   */
  @VisibleForTesting
  var isHighlightStartHovered = false

  /**
   * The end of the area highlight is hovered by the cursor.
   *
   * The value is only meaningful if the cursor is near an edge of the highlight (see
   * [HIGHLIGHT_EDGE_NEARBY_WIDTH_PX]).
   */
  @VisibleForTesting
  var isHighlightEndHovered = false

  /** Whether the highlight edge (any) is hovered by the cursor. */
  fun isHighlightEdgeHovered() = isHighlightStartHovered || isHighlightEndHovered

  init {
    // Registration happens on construction, so the state keeps a reference to this handler until
    // dispose() removes it.
    state.addListener(this)
  }

  override fun dispose() {
    state.removeListener(this)
  }

  /** Represents a listener that is notified when the highlight changes. */
  interface Listener {
    /** Called when the highlight is updated. */
    fun onHighlightChanged()
  }

  /** Adds a [listener] to be notified when the highlight is updated. */
  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  private fun notifyListeners() {
    listeners.forEach(Listener::onHighlightChanged)
  }

  /**
   * Clears only when an area highlight is active and the state has moved to a non-area selection.
   * Plain highlights with no track IDs are left alone.
   */
  override fun onSelectionChanged(selection: Selection.Selections?) {
    // A non-area selection supersedes any pending area highlight.
    if (hasAreaSelection && !state.isAreaSelection) {
      applyHighlight(TimeSpan.ZERO, emptySet())
    }
  }

  /**
   * Sets the highlight [highlight], recording which [areaTrackIds] were active for an area
   * selection (empty otherwise, or as the default).
   *
   * The highlight is bounded by the trace time.
   */
  fun setHighlight(highlight: TimeSpan, areaTrackIds: Set<String> = emptySet()) {
    // Clamping can shrink the span to empty. The empty check below runs on the clamped span, not
    // on the argument.
    val newHighlight = highlight.boundedBy(state.traceTime)
    // An empty span cannot keep an area selection active.
    val newTrackIds = if (newHighlight.isEmpty) emptySet() else areaTrackIds
    // This must be computed before applyHighlight, which overwrites areaTrackIds and would make
    // hasAreaSelection report the new state.
    val clearsAreaSelection = hasAreaSelection && newTrackIds.isEmpty()
    applyHighlight(newHighlight, newTrackIds)

    // The area selection was dropped, so reset the selections as well.
    if (clearsAreaSelection) state.resetSelections()
  }

  private fun applyHighlight(highlight: TimeSpan, areaTrackIds: Set<String>) {
    // Unchanged highlight and track IDs skip notification, so repeated drag events at the same
    // position don't trigger redundant listener calls.
    if (this.highlight == highlight && this.areaTrackIds == areaTrackIds) return
    this.highlight = highlight
    this.areaTrackIds = areaTrackIds
    notifyListeners()
  }

  /**
   * Updates the highlight with a new x position, which may or may not be greater than the original
   * highlight. [areaTrackIds] are the track IDs spanned by the drag, recorded as the current area
   * selection.
   */
  fun updateHighlight(startX: Double, x: Double, areaTrackIds: Set<String> = emptySet()): Area {
    // Only the start is clamped to the content edge. With contentOffset 100, a drag from 150 to
    // 120 gives 20..50, while a drag from 50 to 80 gives start 0 and end -20, which clears the
    // highlight.
    val start = max(0.0, min(startX, x) - contentOffset)
    val end = max(startX, x) - contentOffset
    if (end <= start) {
      // The span is empty or entirely left of the content, so clear the current highlight.
      setHighlight(TimeSpan.ZERO)
    } else {
      setHighlight(TimeSpan(state.pxToTime(start), state.pxToTime(end)), areaTrackIds)
    }
    return Area.FULL
  }

  /**
   * If the press is near a highlight edge, returns the fixed opposite edge's x position to
   * drag-resize with. Otherwise returns [sx], starting a fresh selection at that point. Edges are
   * rounded to match the highlight's on-screen position (see [withHighlightClip]).
   */
  fun findHighlightFixedEnd(sx: Double): Double {
    val hStart = round(state.timeToPx(highlight.startNs) + contentOffset)
    val hEnd = round(state.timeToPx(highlight.endNs) + contentOffset)
    val nearStart = abs(sx - hStart) <= HIGHLIGHT_EDGE_NEARBY_WIDTH_PX
    val nearEnd = abs(sx - hEnd) <= HIGHLIGHT_EDGE_NEARBY_WIDTH_PX
    return when {
      // A highlight narrower than twice the edge width puts both edges in range. The closer edge
      // is dragged, and on a tie the end edge moves while the start stays fixed.
      nearStart && nearEnd -> if (abs(sx - hStart) < abs(sx - hEnd)) hEnd else hStart
      nearStart -> hEnd
      nearEnd -> hStart
      else -> sx
    }
  }

  /**
   * Checks if the highlight edge is hovered by the [x] cursor. The cursor could be hovering over
   * the area highlight start, end, or not at all.
   */
  fun checkHighlightEdgeHovered(x: Double): Boolean {
    val prevStartStatus = isHighlightStartHovered
    val prevEndStatus = isHighlightEndHovered

    // Same rounding as withHighlightClip, so the hover targets match the drawn lines.
    val hStart = round(state.timeToPx(highlight.startNs) + contentOffset)
    val hEnd = round(state.timeToPx(highlight.endNs) + contentOffset)

    // Check if the cursor is close to either edge.
    val nearStart = abs(x - hStart) <= HIGHLIGHT_EDGE_NEARBY_WIDTH_PX
    val nearEnd = abs(x - hEnd) <= HIGHLIGHT_EDGE_NEARBY_WIDTH_PX
    // On a tie the end edge wins, so at most one of the two hover flags is ever true.
    val closerToStart = abs(x - hStart) < abs(x - hEnd)
    isHighlightStartHovered = nearStart && closerToStart
    isHighlightEndHovered = nearEnd && !closerToStart

    // Listeners hear only about hover transitions, not every mouse move. The return value tells
    // the caller whether anything changed.
    if (prevStartStatus != isHighlightStartHovered || prevEndStatus != isHighlightEndHovered) {
      // There was a status change. We must notify listeners.
      notifyListeners()
      return true
    }
    return false
  }

  // region Highlight drawing

  /**
   * Emits the highlight overlays for this frame: a stripe over each track in the current area
   * selection, and vertical edge lines from [topHeight] to [height]. The hovered edge is drawn
   * emphasized over the full height.
   */
  fun renderHighlightOverlays(
    ctx: RenderContext,
    clip: Rectangle2D,
    topHeight: Double,
    width: Double,
    height: Double,
    rootPanel: Panel? = null,
  ) {
    withHighlightClip(ctx, clip) { x1, x2 ->
      if (hasAreaSelection && rootPanel != null && x2 > x1) {
        PanelSearchUtils.forEachTrackRow(rootPanel) { id, content, y ->
          if (areaTrackIds.contains(id)) {
            ctx.fillRect(
              x1,
              y,
              x2 - x1,
              content.preferredHeight,
              Theme.Color.SELECTION_BACKGROUND,
            )
          }
        }
      }
      // Normal borders start at topHeight. The emphasized edge below is drawn from 0, over the
      // header as well.
      ctx.drawLine(x1, topHeight, x1, height, Theme.Color.TIME_HIGHLIGHT_BORDER, 3)
      ctx.drawLine(x2, topHeight, x2, height, Theme.Color.TIME_HIGHLIGHT_BORDER, 3)

      // Emphasize the hovered edge.
      if (isHighlightStartHovered) {
        ctx.drawLine(x1, 0.0, x1, height, Theme.Color.TIME_HIGHLIGHT_EMPHASIZE, 3)
      } else if (isHighlightEndHovered) {
        ctx.drawLine(x2, 0.0, x2, height, Theme.Color.TIME_HIGHLIGHT_EMPHASIZE, 3)
      }
    }
  }

  /**
   * Emits the highlight's details -- edge ticks, the center rule, and the duration label -- for
   * the current [highlight].
   */
  fun renderHighlightDetails(ctx: RenderContext, clip: Rectangle2D, width: Double) {
    withHighlightClip(ctx, clip) { x1, x2 ->
      ctx.drawLine(x1, HIGHLIGHT_TOP_PX, x1, HIGHLIGHT_BOTTOM_PX, Theme.Color.TEXT_MAIN)
      ctx.drawLine(x2, HIGHLIGHT_TOP_PX, x2, HIGHLIGHT_BOTTOM_PX, Theme.Color.TEXT_MAIN)
      ctx.drawLine(x1, HIGHLIGHT_CENTER_PX, x2, HIGHLIGHT_CENTER_PX, Theme.Color.TEXT_MAIN)

      // Draw highlight duration.
      val label = TimeSpan.timeToString(highlight.durationNs)
      val labelSize = TextMeasurer.measure(label)

      val diff = x2 - x1
      var labelX = (x1 + x2 - labelSize.width) / 2
      var labelY = HIGHLIGHT_CENTER_PX - labelSize.height / 2

      // With padding 3, a label needs 9 px more than its width to sit inside. Otherwise it goes
      // right of x2, or left of x1 if that would pass the panel width.
      if (labelSize.width + HIGHLIGHT_PADDING_PX * 3 >= diff) {
        // Draw outside the highlight.
        labelX = x2 + HIGHLIGHT_PADDING_PX
        if (labelX + labelSize.width > width) labelX = x1 - labelSize.width - HIGHLIGHT_PADDING_PX
      } else {
        // Adjust label x within [min, max] so it stays within the content area.
        val min = contentOffset + HIGHLIGHT_PADDING_PX * 2
        val max = width - labelSize.width - HIGHLIGHT_PADDING_PX * 2
        // Keeps a centered label inside the visible content without leaving the highlight. With
        // contentOffset 100, x1 40, x2 200 and a label 50 wide, the center gives 95, which is
        // below min 106, so min(144, 106) = 106 is used.
        labelX = when {
          labelX < min -> minOf(x2 - HIGHLIGHT_PADDING_PX * 2 - labelSize.width, min)
          labelX > max -> maxOf(x1 + HIGHLIGHT_PADDING_PX * 2, max)
          else -> labelX
        }
      }

      // The background box spans the label plus padding on each side, erasing the center rule
      // behind the text.
      ctx.fillRect(
        labelX - HIGHLIGHT_PADDING_PX + 1,
        labelY - HIGHLIGHT_PADDING_PX,
        labelSize.width + 2 * HIGHLIGHT_PADDING_PX - 1,
        labelSize.height + 2 * HIGHLIGHT_PADDING_PX,
        Theme.Color.BACKGROUND,
      )
      ctx.drawText(label, labelX, labelY, Theme.Color.TEXT_MAIN)
    }
  }

  /**
   * Clips [ctx] to the content rect (right of [contentOffset]) and, if there is a highlight, runs
   * [block] with the highlight's rounded x1 and x2.
   *
   * No-op if there is no highlight.
   */
  private fun withHighlightClip(
    ctx: RenderContext,
    clip: Rectangle2D,
    block: (x1: Double, x2: Double) -> Unit,
  ) {
    // Only the exact ZERO span counts as no highlight.
    if (highlight == TimeSpan.ZERO) return
    // The clip's left side is moved to the content edge and its width reduced by the same amount.
    // For example, x 0 and width 500 with contentOffset 100 become x 100 and width 400.
    val newClipX = max(clip.x, contentOffset)
    ctx.withClip(
      newClipX,
      clip.y,
      clip.width - (newClipX - clip.x),
      clip.height,
    ) {
      val x1 = round(contentOffset + state.timeToPx(highlight.startNs))
      val x2 = round(contentOffset + state.timeToPx(highlight.endNs))
      block(x1, x2)
    }
  }

  // endregion
}
