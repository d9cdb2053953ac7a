package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SimpleCounterTrack
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Size
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Size.Companion.toSize
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TextMeasurer
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.utils.Units
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.awt.Color
import java.awt.Cursor
import java.awt.Toolkit

import kotlin.math.max
import kotlin.math.min

import org.jetbrains.annotations.VisibleForTesting

/**
 * A simple timeline component that represents a single counter track.
 */
class SimpleCounterPanel
constructor(
    state: PerfettoTraceState,
    private val track: SimpleCounterTrack,
    private val labelYAxisMax: Boolean = false,
    private val dynamicScaling: Boolean = false,
    override val tags: List<String> = emptyList(),
    private val referenceLines: List<ReferenceLine> = emptyList(),
    override val trackHeight: Double = COUNTER_TRACK_HEIGHT_PX,
    /** Marks the time of each sample with a tick at the bottom of the track. */
    private val getSampleLocs: Boolean = false,
) : TrackPanel<SimpleCounterPanel>(state), Selectable, ShowsTraceData {

    companion object {
        const val COUNTER_TRACK_HEIGHT_PX = 35.0

        // Height of the tick marking a sample when sample locations are shown.
        private const val SAMPLE_TICK_HEIGHT_PX = 4.0

        // Padding inside the hover card to prevent text from touching the border.
        private const val HOVER_PADDING_PX = 4.0

        // Horizontal gap between the left and right columns of the hover tooltip.
        private const val HOVER_COLUMN_GAP_PX = 16.0

        // Vertical gap between the top and bottom rows of the hover tooltip.
        private const val HOVER_ROW_GAP_PX = 4.0

        // Margin used when positioning the hover tooltip.
        private const val HOVER_MARGIN_PX = 10.0

        // Width and height of the cursor/pointer area for the tooltip
        private const val CURSOR_SIZE_PX = 5.0

        // Height of the highlight bar shown at data points when a counter value is selected.
        private const val SELECTION_INDICATOR_HEIGHT_PX = 3.0

        // Offset of the y-axis label, to visually align with the max value
        private const val Y_AXIS_LABEL_OFFSET_PX = 8.0

        /**
         * Computes the vertical range (min, range) used to normalize counter values. Without
         * [dynamicScaling] this is [globalMin] and [globalRange], or 1.0 as the range if
         * [globalRange] is not positive. Otherwise the maximum of
         * [visibleValues] (or [globalMin] + [globalRange] if there are none) sets the range; if
         * that range is not positive, [globalRange] is used, and if that is not positive either,
         * 1.0.
         */
        @VisibleForTesting
        fun computeYRange(
            visibleValues: List<Double>,
            globalMin: Double,
            globalRange: Double,
            dynamicScaling: Boolean,
        ): Pair<Double, Double> {
            val globalMax = globalMin + globalRange

            if (!dynamicScaling) {
                return globalMin to if (globalRange > 0.0) globalRange else 1.0
            }

            // With no visible values the top falls back to the global max, so localRange equals
            // globalRange. Only the top moves; the bottom always stays at globalMin.
            val visibleMax = visibleValues.maxOrNull() ?: globalMax
            val localRange = visibleMax - globalMin

            // With globalMin 0, globalRange 100 and visible values [10, 40], this gives (0, 40).
            // If every visible value is <= globalMin, localRange is not positive and the global
            // range is used.
            return when {
                localRange > 0.0 -> globalMin to localRange
                globalRange > 0.0 -> globalMin to globalRange
                else -> globalMin to 1.0 // Default to 1.0 if both ranges are 0.
            }
        }

        /**
         * Converts a counter [value] to a Y pixel coordinate for the given scaling [min] + [range]
         * within the track [height].
         */
        @VisibleForTesting
        fun valueToY(value: Double, min: Double, range: Double, height: Double): Double {
            // The -1 ensures the maximum value falls within the bounds of pixels on screen,
            // aligning with the boundaries of the given range.
            return (height - 1) * (1 - (value - min) / range)
        }

        /** Returns the [ReferenceLine]s whose value falls within the visible [min] + [range]. */
        @VisibleForTesting
        fun visibleReferenceLines(
            lines: List<ReferenceLine>,
            min: Double,
            range: Double,
        ): List<ReferenceLine> {
            val max = min + range
            // Both ends are inclusive, so a line exactly at the max of the scale is still drawn.
            return lines.filter { it.value >= min && it.value <= max }
        }

        /** Returns text describing the markers' labels and values, formatted in the track [unit]. */
        @VisibleForTesting
        fun referenceLinesLegend(unit: Units, lines: List<ReferenceLine>): String? {
            val labelledLines = lines.filter { !it.label.isNullOrEmpty() }
            // Returning null rather than an empty string lets tooltipText skip the whole line.
            if (labelledLines.isEmpty()) return null
            return labelledLines.joinToString(
                prefix = "Lines: ",
            ) { line ->
                "${line.label} at ${unit.formatPlain(line.value)}"
            }
        }

        /**
         * Filters counter data to find the specific values that are currently visible within the
         * given [visibleRange].
         *
         * @param entries A chronologically sorted list of all available counter data points for the
         *   track.
         * @param visibleRange The current start and end time of the visible viewport.
         * @return A list containing the numeric counter values for all entries that fall within or
         *   immediately border the [visibleRange]. To safely connect lines for partially visible
         *   segments, we also include the value immediately preceding the start of the visible
         *   range.
         */
        @VisibleForTesting
        fun filterVisibleValues(
            entries: List<CounterTrack.Data.Datum<SimpleCounterTrack.SimpleDatum>>,
            visibleRange: TimeSpan,
        ): List<Double> {
            if (entries.isEmpty()) return emptyList()

            // Find the entry that is immediately before or at the start of the
            // visible time range. This creates a buffer so we can draw a line
            // partway up the leading edge of screen.
            val startInsertion = entries.binarySearch { it.timestamp.compareTo(visibleRange.startNs) }
            // binarySearch returns -(insertion point) - 1 on a miss, so startIndex is the first
            // entry at or after startNs. With duplicate timestamps, a hit may land on any of the
            // equal entries.
            val startIndex = if (startInsertion >= 0) startInsertion else -startInsertion - 1

            // Push back by 1 to ensure we capture the value active at the start of the range.
            val visibleStart = max(0, startIndex - 1)

            // Find the first entry that falls outside the visible time window
            val endInsertion = entries.binarySearch { it.timestamp.compareTo(visibleRange.endNs) }
            // On an exact hit, +1 keeps the entry at endNs; on a miss the insertion point already
            // excludes later entries. For timestamps [10, 20, 30, 40] and a view of 25..35:
            // startIndex 2, visibleStart 1, endIndex 3, giving the values at 20 and 30.
            val endIndex = if (endInsertion >= 0) endInsertion + 1 else -endInsertion - 1

            // Make sure we aren't trying to convert this into a backwards list.
            if (visibleStart >= endIndex) return emptyList()

            // Grab the trimmed list and take its values.
            return entries.subList(visibleStart, endIndex).map { it.value.datum }
        }
    }

    /** A horizontal reference that is drawn as a line inside the panel with the given [color]. */
    data class ReferenceLine(val value: Double, val color: Color, val label: String? = null)

    override val traceData: TrackTraceData
        get() = track.traceData

    override val title: String
        get() =
            with(track.counter) {
                // For example, "power.rails.cpu.big" becomes "cpu-big".
                when {
                    // Power rails
                    this.name.startsWith("power.rails.") ->
                        this.name.substringAfter("power.rails.").replace(".", "-")

                    // GPU counters need the number associated with this GPU added to the title to
                    // disambiguate them.
                    this.type == CounterInfo.Type.Gpu && "gpufreq" == this.name ->
                        "GPU ${this.ref} Frequency"
                    else -> track.counter.name
                }
            }

    // The copy shares the same track instance and keeps every display option.
    override fun copy(): SimpleCounterPanel =
        SimpleCounterPanel(
            state,
            track,
            labelYAxisMax,
            dynamicScaling,
            tags,
            referenceLines,
            trackHeight,
            getSampleLocs,
        )

    override val tooltipText: String
        get() {
            val counterInfo = track.counter
            return buildString {
                append("\\b").append(counterInfo.name)
                if (counterInfo.description.isNotEmpty()) {
                    append("\n").append(counterInfo.description)
                }
                referenceLinesLegend(counterInfo.unit, referenceLines)?.let {
                    append("\n").append(it)
                }
                if (counterInfo.unit.name.isNotEmpty()) {
                    append("\n\nUnit: ").append(counterInfo.unit.name)
                }
            }
        }

    /** Stores information which we use to render the counter tooltip to the screen. */
    class HoverCard
    internal constructor(
        counterInfo: CounterInfo,
        val value: Double,
        val startX: Double,
        val endX: Double,
        val mouseX: Double,
        val sampleCount: Int,
    ) {
        // More than one sample means the datum stands for several samples, so it is labelled as an
        // average.
        val isQuantized = sampleCount > 1
        val label = counterInfo.unit.format(value)
        val min = counterInfo.unit.format(counterInfo.min)
        val max = counterInfo.unit.format(counterInfo.max)
        val avg = counterInfo.unit.format(counterInfo.avg)

        val label1 = if (isQuantized) "Value (Avg):" else "Value:"
        val value1 = label
        // Unquantized cards leave the top-right cell empty but still measure it, so the card
        // layout is the same.
        val label2 = if (isQuantized) "# Samples:" else ""
        val value2 = if (isQuantized) sampleCount.toString() else ""
        val label3 = "Track Avg:"
        val value3 = avg
        val label4 = "Min/Max:"
        val value4 = "$min / $max"

        val maxLabel1: Double
        val maxLabel2: Double
        val col1Width: Double
        val rowHeight: Double
        val size: Size

        init {
            val l1 = TextMeasurer.measure(label1).toSize()
            val v1 = TextMeasurer.measure(value1).toSize()
            val l2 = TextMeasurer.measure(label2).toSize()
            val v2 = TextMeasurer.measure(value2).toSize()
            val l3 = TextMeasurer.measure(label3).toSize()
            val v3 = TextMeasurer.measure(value3).toSize()
            val l4 = TextMeasurer.measure(label4).toSize()
            val v4 = TextMeasurer.measure(value4).toSize()

            // Each column's values start after its widest label so they line up; render() uses the
            // same maxLabel offsets.
            maxLabel1 = max(l1.width, l3.width)
            maxLabel2 = max(l2.width, l4.width)

            val col2Width: Double
            col1Width = maxLabel1 + HOVER_PADDING_PX + max(v1.width, v3.width)
            col2Width = maxLabel2 + HOVER_PADDING_PX + max(v2.width, v4.width)

            val totalWidth = col1Width + HOVER_COLUMN_GAP_PX + col2Width

            rowHeight =
                maxOf(
                    max(l1.height, v1.height),
                    max(l2.height, v2.height),
                    max(l3.height, v3.height),
                    max(l4.height, v4.height),
                )

            // Two rows plus one gap. For example, rowHeight 12 gives 28, and padding on both sides
            // makes the card 36 tall.
            val totalHeight = (2 * rowHeight) + HOVER_ROW_GAP_PX

            size = Size(totalWidth + (HOVER_PADDING_PX * 2), totalHeight + (HOVER_PADDING_PX * 2))
        }
    }

    private var sliceTooltip: Tooltip? = null
    private var hovered: HoverCard? = null

    override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
        val data =
            track.getData(
                state.toRequest(),
                repainter.onUiThread(),
            )
        // The loading indicator is drawn before the null check so it shows while data is still
        // pending.
        Loading.drawLoading(ctx, data, state, height)

        if (data == null || data.entries.isEmpty()) return

        val counterInfo = track.counter

        if (getSampleLocs) {
            for (entry in data.entries) {
                val x = state.timeToPx(entry.timestamp)
                if (x in 0.0..width) ctx.drawLine(x, height - SAMPLE_TICK_HEIGHT_PX, x, height, Theme.Color.TEXT_ALT)
            }
        }

        // Visible values only set the vertical scale; the path below still walks every entry.
        val visibleValues = filterVisibleValues(data.entries, state.visibleTime)
        val (visibleMin, visibleRange) =
            computeYRange(visibleValues, counterInfo.range.min, counterInfo.range.range(), dynamicScaling)

        // Track indices of selected values so the selection indicator can be drawn above the fill.
        val selectedIds = state.getSelection(Selection.Kind.counter)
        val selectedValueIndices = mutableListOf<Int>()

        // Draw counter values
        ctx.withPath { path ->
            var previousXPx: Double = state.timeToPx(data.entries[0].timestamp)
            var previousYPx = height
            path.moveTo(previousXPx, previousYPx)
            data.entries.forEachIndexed { index, value ->
                val currentXPx = state.timeToPx(value.timestamp)
                val currentYPx =
                    valueToY(
                        value = value.value.datum,
                        min = visibleMin,
                        range = visibleRange,
                        height = trackHeight,
                    )

                // Delta: each interval is drawn from the baseline at its start up to the previous
                // value at its end.
                if (counterInfo.interpolation == CounterInfo.Interpolation.Delta) {
                    path.lineTo(previousXPx, height)
                    path.lineTo(currentXPx, previousYPx)
                } else {
                    path.lineTo(currentXPx, previousYPx)
                    path.lineTo(currentXPx, currentYPx)
                }

                previousXPx = currentXPx
                previousYPx = currentYPx

                // Selected indices are collected during the same pass so the indicators can be
                // drawn later, on top of the fill.
                if (value.counterId in selectedIds) {
                    selectedValueIndices.add(index)
                }
            }
            // Fill in the last bit of the timeline, ensuring we have ALL of the track filled in.
            path.lineTo(previousXPx, height)
            ctx.setColor(Theme.Color.MAIN_TRACK_COUNTER_FILL)
            ctx.fillPath(path)
        }

        // Draw reference lines
        visibleReferenceLines(referenceLines, visibleMin, visibleRange).forEach { line ->
            val lineYPx =
                valueToY(
                    value = line.value,
                    min = visibleMin,
                    range = visibleRange,
                    height = trackHeight,
                )
            ctx.drawLine(0.0, lineYPx, width, lineYPx, line.color)
        }

        // Draw selection indicators at each selected value
        selectedValueIndices.forEach { index ->
            val entry = data.entries[index]
            val xStart = state.timeToPx(entry.timestamp)
            val xEnd =
                if (index < data.entries.size - 1) {
                    state.timeToPx(data.entries[index + 1].timestamp)
                } else {
                    xStart
                }
            val yPx =
                valueToY(
                    value = entry.value.datum,
                    min = visibleMin,
                    range = visibleRange,
                    height = trackHeight,
                )
            if (counterInfo.interpolation == CounterInfo.Interpolation.Delta) {
                // Fill the top edge of the current interval
                ctx.fillPolygon(
                    doubleArrayOf(xStart, xStart, xEnd, xEnd),
                    doubleArrayOf(height, height - SELECTION_INDICATOR_HEIGHT_PX, yPx - SELECTION_INDICATOR_HEIGHT_PX, yPx),
                    Theme.Color.MAIN_TRACK_SELECTION,
                )
            } else {
                // The bar starts 1 px above the value so it straddles the drawn edge.
                ctx.fillRect(xStart, yPx - 1, xEnd - xStart, SELECTION_INDICATOR_HEIGHT_PX, Theme.Color.MAIN_TRACK_SELECTION)
            }
        }

        if (labelYAxisMax) {
            // This is the top of the current scale, so it changes as dynamic scaling rescales.
            val str = counterInfo.unit.format(visibleMin + visibleRange)
            val size = TextMeasurer.measure(str).toSize()
            // The background is 4 px larger on every side than the text drawn at (4, 4).
            ctx.fillRect(0.0, 0.0, size.width + 8, size.height + 8, Theme.Color.TOOLTIP_BACKGROUND)
            ctx.drawText(str, 4.0, 4.0, Theme.Color.TEXT_MAIN)
        }

        // hovered is set by onTrackMouseMove and cleared by Hover.stop(). Its x positions are
        // those computed at hover time.
        hovered?.also {
            val valueYPx =
                valueToY(
                    value = it.value,
                    min = visibleMin,
                    range = visibleRange,
                    height = trackHeight,
                )

            if (track.counter.interpolation == CounterInfo.Interpolation.Delta) {
                // Fill the top edge of the current interval
                ctx.fillPolygon(
                    doubleArrayOf(it.startX, it.startX, it.endX, it.endX),
                    doubleArrayOf(trackHeight, trackHeight - SELECTION_INDICATOR_HEIGHT_PX, valueYPx - SELECTION_INDICATOR_HEIGHT_PX, valueYPx),
                    Theme.Color.COUNTER_HOVER_FILL,
                )
            } else {
                ctx.fillRect(it.startX, valueYPx - 1, it.endX - it.startX, trackHeight - valueYPx + 1, Theme.Color.COUNTER_HOVER_FILL)
            }
            ctx.drawCircle(it.mouseX, valueYPx, 2.5, Theme.Color.TEXT_TRACK_EVENT)
        }
        // The tooltip is added as an overlay on every render while it exists, so it is drawn above
        // other content.
        sliceTooltip?.also { tooltip -> ctx.addOverlay(tooltip.area) { overlayCtx -> sliceTooltip!!.render(overlayCtx) } }
    }

    override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
        // Show hover if we are inside the track.
        val data =
            track.getData(
                state.toRequest(),
                repainter.onUiThread(),
            )

        return when {
            data == null || data.entries.isEmpty() -> Panel.Hover.NONE
            else -> {
                // Fetch timestamp at cursor
                val time = state.pxToTime(x)
                // Outside the first and last timestamps there is no value to show. The last entry
                // can only be hovered exactly at its timestamp.
                if (time < data.entries[0].timestamp || time > data.entries.last().timestamp) {
                    return Panel.Hover.NONE
                }

                // Walk forward to the last entry at or before the cursor
                var index = 0
                // Linear scan. Among entries with equal timestamps, the last one at or before the
                // cursor wins.
                while (index < data.entries.size - 1 && data.entries[index + 1].timestamp <= time) {
                    index++
                }
                if (index >= data.entries.size) return Panel.Hover.NONE

                val datum = data.entries[index]
                val timeStartPx = state.timeToPx(datum.timestamp)
                val timeEndPx =
                    if (index < data.entries.size - 1) {
                        state.timeToPx(data.entries[index + 1].timestamp)
                    } else {
                        timeStartPx
                    }

                val totalSamples = data.entries[index].value.sampleCount
                val hoveredValue = data.entries[index].value.datum

                val hoverCard =
                    HoverCard(
                        track.counter,
                        hoveredValue,
                        timeStartPx,
                        timeEndPx,
                        x,
                        totalSamples,
                    )
                // Stored so renderTrack draws the hover highlight; stop() clears it along with the
                // tooltip.
                this.hovered = hoverCard

                // Place the tooltip relative to the hovered position.
                val tooltip =
                    calculateTooltipArea(
                        contentWidth = hoverCard.size.width,
                        contentHeight = hoverCard.size.height,
                        xPos = x,
                        cursorWidth = CURSOR_SIZE_PX,
                        tooltipMargin = HOVER_MARGIN_PX,
                    )

                val gap = HOVER_COLUMN_GAP_PX
                val rowGap = HOVER_ROW_GAP_PX
                sliceTooltip =
                    object : Tooltip {
                        override val area = tooltip

                        override fun render(ctx: RenderContext) {
                            ctx.fillRect(area.x, area.y, area.width, area.height, Theme.Color.TOOLTIP_BACKGROUND)
                            // Two columns of label/value pairs, two rows each.
                            val col1X = area.x + HOVER_PADDING_PX
                            val col2X = col1X + hoverCard.col1Width + gap
                            val row1Y = area.y + HOVER_PADDING_PX
                            val row2Y = row1Y + hoverCard.rowHeight + rowGap
                            val value1X = col1X + hoverCard.maxLabel1 + HOVER_PADDING_PX
                            val value2X = col2X + hoverCard.maxLabel2 + HOVER_PADDING_PX
                            ctx.drawText(hoverCard.label1, col1X, row1Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.value1, value1X, row1Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.label3, col1X, row2Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.value3, value1X, row2Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.label2, col2X, row1Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.value2, value2X, row1Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.label4, col2X, row2Y, Theme.Color.TEXT_MAIN)
                            ctx.drawText(hoverCard.value4, value2X, row2Y, Theme.Color.TEXT_MAIN)
                        }
                    }

                // sliceTooltip is assigned just above, before this Hover is returned.
                object : Panel.Hover {
                    override val isOverlay = true

                    override fun stop() {
                        hovered = null
                        sliceTooltip = null
                    }

                    override val redraw: Area get() {
                        val tooltip = sliceTooltip!!
                        val area = tooltip.area

                        // The redraw area covers both the hovered interval and the tooltip, from
                        // the track top down to the track height.
                        return Area(
                            x = min(timeStartPx, area.x),
                            y = min(0.0, area.y),
                            width = max(timeEndPx, area.x + area.width) - min(timeStartPx, area.x),
                            height = max(height, area.y + area.height) - min(0.0, area.y),
                        )
                    }

                    override fun click(): Boolean {
                        // This uses the entries and index captured when the hover was built, not
                        // freshly fetched data.
                        val n = data.entries[index]
                        val value =
                            CounterTrack.Values.Value(
                                n.counterId,
                                n.timestamp,
                                0,
                                n.value,
                            )
                        val values = SimpleCounterTrack.SimpleValues(listOf(value))
                        val selection = Futures.immediateFuture(values)
                        // The platform menu shortcut key adds to the current counter selection;
                        // without it, the selection is replaced.
                        val mainModifierMask: Int = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
                        if ((mods and mainModifierMask) != 0) {
                            state.addSelection(Selection.Kind.counter, selection)
                        } else {
                            state.setSelections(Selection.Kind.counter, selection)
                        }
                        return true
                    }

                    override val cursor: Cursor get() {
                        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    }
                }
            }
        }
    }

    override fun computeSelection(
        builder: Selection.CombiningBuilder,
        range: TimeSpan,
    ) {
        // The range selection is resolved asynchronously through the track's values for that
        // range.
        builder.add(Selection.Kind.counter, getSelection(range))
    }

    internal fun getSelection(
        range: TimeSpan
    ): ListenableFuture<CounterTrack.Values<SimpleCounterTrack.SimpleDatum>> {
        return MoreFutures.transform(track.getValues(range)) { values -> values }
    }
}
