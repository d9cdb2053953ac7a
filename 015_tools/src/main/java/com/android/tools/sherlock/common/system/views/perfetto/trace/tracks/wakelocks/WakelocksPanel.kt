/*
 * Draws a track of wakelock slices stacked by depth and lets the user hover over them and click
 * them. Rendering and hover each fetch data from the track with a request built from the shared
 * trace state, and each gives up for that pass when no data is returned. A hover stores a tooltip
 * in a field, the next render draws it as an overlay, and the returned hover clears it when it
 * stops. Range selection asks the track for the slices in a time span and adds them under the
 * wakelock kind.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.wakelocks

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks.WakelocksTrack
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.FixedSliceHeightPanel
import java.awt.Cursor
import kotlin.math.max

class WakelocksPanel(state: PerfettoTraceState, private val track: WakelocksTrack) :
    TrackPanel<WakelocksPanel>(state), FixedSliceHeightPanel<WakelocksTrack>, Selectable {

    override val title: String = "Long wakelocks"

    override val subtitle: String? = null

    override val tooltipText: String = "Long-running Wakelocks (>60s)"

    /**
     * Height grows with nesting: a track whose deepest slice has depth 2 gets (2 + 1) * 30 = 90
     * px.
     */
    override val trackHeight: Double
        get() = (track.maxDepth + 1) * sliceHeight

    override val sliceTrack: WakelocksTrack
        get() = track

    override val sliceHeight = SLICE_HEIGHT_PX

    /**
     * Set by a mouse move that hits a slice, cleared by that hover's stop, and drawn as an overlay
     * during render.
     */
    private var sliceTooltip: Tooltip? = null

    protected override fun renderTrack(ctx: RenderContext, repainter : Panel.Repainter, width: Double, height: Double) {
        val data = track.getData(state.toRequest(), onUiThread(repainter))
        Loading.drawLoading(ctx, data, state, height)
        // Nothing more is drawn when data has not arrived or holds no slices.
        if (data == null || data.ids.isEmpty()) return

        val visible = state.visibleTime
        val selected = state.getSelection(Selection.Kind.wakelock)
        val selectedSliceOutlines = mutableListOf<SliceSelectionOutline>()

        data.starts.indices.forEach {
            val tStart = data.starts[it]
            val tEnd = data.ends[it]

            // Slices entirely outside the visible window are skipped; the strict comparisons also
            // skip a slice that ends exactly at the window start.
            if (tEnd <= visible.startNs || tStart >= visible.endNs) {
                return@forEach
            }

            val id = data.ids[it]
            val title = data.titles[it]
            val depth = data.depths[it]
            val y = depth * sliceHeight

            // We might end up with some sub-pixel values here.
            val eventStartPx = state.timeToPx(tStart)
            // Very short slices are widened to at least 1 px so they stay visible; for example, a
            // slice that maps to 0.3 px is drawn 1 px wide.
            val w = max(1.0, state.timeToPx(tEnd) - eventStartPx)

            val color = Theme.Thread.getSliceColor(title)

            ctx.fillSliceRect(eventStartPx, y, w, sliceHeight, color)

            // Outlines are collected here and drawn after all fills, so no later slice's fill
            // paints over a selection border.
            if (selected.contains(id)) {
                selectedSliceOutlines.add(SliceSelectionOutline(eventStartPx, y, w))
            }

            // The title gets the slice width minus padding on both sides, so a 20 px slice leaves
            // 16 px for the truncated text.
            if (w >= MIN_WIDTH_FOR_TEXT_PX) {
                ctx.drawTextRightTruncateCenter(
                    title,
                    eventStartPx + SLICE_PADDING_PX,
                    y + SLICE_PADDING_PX,
                    w - 2 * SLICE_PADDING_PX,
                    sliceHeight - 2 * SLICE_PADDING_PX,
                    Theme.Color.getTrackEventTextColor(color)
                )
            }
        }

        drawSelectedSliceOutlines(ctx, selectedSliceOutlines, sliceHeight)

        // A tooltip left by the last hover is added as an overlay over its own area.
        sliceTooltip?.let { tooltip ->
            ctx.addOverlay(tooltip.area) { sliceTooltip!!.render(it) }
        }
    }

    protected override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
        val data = track.getData(state.toRequest(), onUiThread(repainter))
        // Unlike render, this does not check for an empty list; the loop below simply finds no
        // match.
        if (data == null) return Panel.Hover.NONE

        // Instead of checking depths -> starts just search downwards on the given y value
        val depth = depthFromY(y)

        // Check slices in reverse order, matching depth and x range
        data.starts.indices.reversed().forEach { i ->
            val startTs = state.timeToPx(data.starts[i])
            val endTs = state.timeToPx(data.ends[i])

            // A hit needs both the row computed from y and an x inside the slice's pixel span.
            // Both ends are inclusive, so a point on the border of two adjacent slices goes to the
            // higher index, because the search runs backwards.
            if (data.depths[i] == depth && x in startTs..endTs) {
                val title = data.titles[i]
                val id = data.ids[i]
                // An original duration of -1 marks a wakelock that never ended; it is shown as
                // "(Did not end)" instead of a formatted time.
                val isIncomplete = data.originalDurs[i] == -1L

                val durationFormatted = if (isIncomplete) "(Did not end)" else TimeSpan.timeToString(data.originalDurs[i])

                val tooltipText = "\\b$title\nDuration: ${durationFormatted}"
                // The tooltip is kept in the field so the next render can draw it.
                sliceTooltip = createBoundsAwareTooltip(tooltipText, x, y, HOVER_MARGIN_PX)

                return object : Panel.Hover {
                    override val isOverlay = true
                    // Only the tooltip's area is redrawn while it exists; otherwise the whole
                    // panel is redrawn.
                    override val redraw: Area get() = sliceTooltip?.area ?: Area.FULL
                    override fun stop() {
                        sliceTooltip = null
                    }
                    override val cursor: Cursor
                        get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    // A click goes to the shared slice selection logic, with the modifier keys
                    // captured at this mouse move.
                    override fun click(): Boolean = SliceSelectionUtils.onSliceClick(id, Selection.Kind.wakelock, track, state, mods)
                }
            }
        }

        return Panel.Hover.NONE
    }

    override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
        val slices = track.getSlices(range, 0, Int.MAX_VALUE)
        // The slices the track returns for the range are added under the wakelock kind.
        builder.add(Selection.Kind.wakelock, slices)
    }

    companion object {
        private const val SLICE_HEIGHT_PX = 30.0
        private const val MIN_WIDTH_FOR_TEXT_PX = 20.0
        private const val SLICE_PADDING_PX = 2.0
        private const val HOVER_MARGIN_PX = 10.0
    }

    /**
     * Builds a new panel on the same state and track; the hover tooltip is not carried over.
     */
    protected override fun copy() = WakelocksPanel(state, track)
}
