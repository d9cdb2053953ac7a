/*
 * Draws app startups as one row of slices, with hover tooltips and click selection. renderTrack
 * gets the track's data for the current state and fills a rectangle for each slice that overlaps
 * the visible time. It then outlines the selected slices, draws titles where there is room, and
 * paints any pending tooltip as an overlay. onTrackMouseMove finds the slice under the cursor's
 * time, stores its tooltip in sliceTooltip and returns a hover whose stop clears it, so the
 * tooltip shared by the two methods lasts only while that hover is active.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.startups

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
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
import com.android.tools.sherlock.common.system.views.utils.SliceDisplayUtils
import java.awt.Cursor

/**
 * Custom track panel for app startups
 */
class AppStartupsPanel(
  state: PerfettoTraceState,
  private val titleString: String,
  private val track: MipmappedSliceTrack<SliceDataHandler.Data>
) : TrackPanel<AppStartupsPanel>(state),
    FixedSliceHeightPanel<MipmappedSliceTrack<SliceDataHandler.Data>>,
    Selectable
{
    // SLICE_HEIGHT_PX serves as both track height and slice height, so the track holds exactly one
    // slice row; titles are skipped when the visible slice width is under MIN_SLICE_WIDTH_PX.
    companion object {
        private const val SLICE_HEIGHT_PX = 30.0
        private const val MIN_SLICE_WIDTH_PX = 7.0
        private const val HOVER_PADDING_PX = 3.0
        private const val HOVER_MARGIN_PX = 10.0
    }

    override val title: String
        get() = titleString

    override val tooltipText: String
        get() = "\\b$titleString"

    override val trackHeight: Double
        get() = SLICE_HEIGHT_PX

    override val sliceHeight: Double
        get() = SLICE_HEIGHT_PX

    // Written by onTrackMouseMove, cleared by the returned hover's stop, and read by renderTrack
    // to add the overlay.
    private var sliceTooltip: Tooltip? = null

    override val sliceTrack: MipmappedSliceTrack<SliceDataHandler.Data>
        get() = track

    // The copy shares the same track instance and title.
    override fun copy() = AppStartupsPanel(state, titleString, track)

    override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
        // getData can return null, for example while data loads; Loading.drawLoading receives it
        // before the null return so the loading state can still be drawn.
        val data = track.getData(state.toRequest(), repainter.onUiThread())
        Loading.drawLoading(ctx, data, state, height)

        data ?: return

        val visible = state.visibleTime
        val selected = state.getSelection(track.selectionType)

        val selectedSliceOutlines = ArrayList<SliceSelectionOutline>()
        for (i in data.starts.indices) {
            val tStart = data.starts[i]
            val tEnd = data.ends[i]
            val title = data.titles[i]
            val id = data.ids[i]
            // Uses a strict overlap test. With visible time 100..200, a slice spanning 50..100 is
            // skipped and one spanning 50..101 is drawn.
            if (tEnd > visible.startNs && tStart < visible.endNs) {
                val rectStart = state.timeToPx(tStart)
                // Clamped to at least 1 px so very short slices stay visible.
                val rectWidth = Math.max(1.0, state.timeToPx(tEnd) - rectStart)
                val y = 0.0
                val sliceColor = Theme.Thread.getSliceColor(title)
                ctx.fillSliceRect(rectStart, y, rectWidth, SLICE_HEIGHT_PX, sliceColor)

                if (selected.contains(id)) {
                    selectedSliceOutlines.add(SliceSelectionOutline(rectStart, y, rectWidth))
                }

                // The title is placed using the bounds returned here instead of the raw rectangle,
                // and it is not drawn when those bounds are narrower than 7 px.
                val visibleBounds = SliceDisplayUtils.calculateVisibleSliceBounds(state, rectStart, rectWidth)
                if (visibleBounds.width < MIN_SLICE_WIDTH_PX) continue

                // Insets the text by half the padding on the left and top and by the full padding
                // in size. A 50 px wide visible area gives a 47 px text box starting 1.5 px in.
                ctx.drawTextRightTruncateCenter(
                    title,
                    visibleBounds.start + HOVER_PADDING_PX / 2,
                    y + HOVER_PADDING_PX / 2,
                    visibleBounds.width - HOVER_PADDING_PX,
                    SLICE_HEIGHT_PX - HOVER_PADDING_PX,
                    Theme.Color.getTrackEventTextColor(sliceColor)
                )  // inset a bit
            }
        }
        // Outlines are drawn after all the fills so that later slices cannot paint over them.
        drawSelectedSliceOutlines(ctx, selectedSliceOutlines, SLICE_HEIGHT_PX)

        val currentSliceTooltip = sliceTooltip
        if (currentSliceTooltip != null) {
            ctx.addOverlay(currentSliceTooltip.area) { overlayCtx ->
                sliceTooltip!!.render(overlayCtx)
            }
        }
    }

    override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
        val data = track.getData(state.toRequest(), repainter.onUiThread())
        data ?: return Panel.Hover.NONE

        // The tooltip is anchored at y 0 because the track has one row, and the mouse y is
        // ignored.
        val mouseYpos = 0.0
        val t = state.pxToTime(x)
        // Both ends of the range are inclusive, and the first matching slice in data order wins.
        for (i in data.starts.indices) {
            val tStart = data.starts[i]
            val tEnd = data.ends[i]
            if (tStart > t || t > tEnd) {
                continue
            }

            var title: String = data.titles[i]

            val count = data.counts[i]
            val subtitleText = SliceDisplayUtils.getTooltipSubtitle(count)

            // With neither a title nor a subtitle, nothing is hovered and no tooltip is kept.
            if (title.isEmpty() && subtitleText.isNullOrEmpty()) {
                return Panel.Hover.NONE
            }

            // An empty title falls back to the slice's category, with the same prefix as
            // tooltipText.
            if (title.isEmpty()) {
                title = "\\b" + data.categories[i]
            } else {
                title = "\\b$title"
            }

            if (subtitleText != null && !subtitleText.isEmpty()) {
                title += "\n$subtitleText"
            }

            // An originalDurs value of -1 marks a slice with no end, shown as "(Did not end)"
            // instead of a duration.
            val isIncomplete = data.originalDurs[i] == -1L
            val durText = if (isIncomplete) "(Did not end)" else TimeSpan.timeToString(data.originalDurs[i])
            title += " (" + durText + ")"

            sliceTooltip = createBoundsAwareTooltip(title, x, mouseYpos, HOVER_MARGIN_PX)

            // The id is captured for the hover: a negative id keeps the default cursor, and a
            // click hands the id to SliceSelectionUtils with the current modifiers.
            val id = data.ids[i]
            return object : Panel.Hover {
                override val isOverlay: Boolean = true

                override val redraw: Area
                  get() = sliceTooltip?.area ?: Area.FULL

                override fun stop() {
                    sliceTooltip = null
                }

                override val cursor: Cursor?
                  get() = if (id < 0) null else Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

                override fun click(): Boolean =
                  SliceSelectionUtils.onSliceClick(id, track.selectionType, track, state, mods)
            }
        }

        return Panel.Hover.NONE
    }

    // Adds slices under track.selectionType, the same key renderTrack reads when it decides which
    // slices to outline.
    override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
        builder.add(track.selectionType, track.getSlices(range, 0, 0))
    }
}
