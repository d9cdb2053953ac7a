package com.android.tools.sherlock.common.system.views.utils

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.OutlineType
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import kotlin.math.max
import kotlin.math.min

object SliceDisplayUtils {
    /**
     * Builds a human-readable title for a slice, incorporating width and height information
     * if the required arguments are available in the slice's arguments.
     */
    fun buildSliceTitle(title: String, args: ArgSet): String {
        val width = args["width"]
        val height = args["height"]
        // Dimensions are appended only when both arguments exist, for example "Frame (1080x1920)";
        // otherwise the bare title is returned.
        return if (width != null && height != null) {
            "$title (${width}x${height})"
        } else {
            title
        }
    }

    /**
     * The count includes the event itself. A count of 3 gives "and 2 other events", and a count of
     * 1 or less gives null.
     */
    fun getTooltipSubtitle(count: Long): String? {
        return when {
            count == 2L -> "and 1 other event"
            count > 2L -> "and ${count - 1} other events"
            else -> null
        }
    }

    data class VisibleSliceBounds(
        val start: Double,
        val end: Double,
        val width: Double
    )

    /**
     * Calculates the portion of a slice's bounds visible within the viewport.
     */
    fun calculateVisibleSliceBounds(
        state: PerfettoTraceState,
        rectStart: Double,
        rectWidth: Double
    ): VisibleSliceBounds {
        val visibleRectStart = max(rectStart, 0.0)
        val visibleRectEnd = min(rectStart + rectWidth, state.width)
        /**
         * A slice fully outside the viewport gets width 0 and can have end before start. For
         * example, rectStart -50 with width 30 gives start 0, end -20 and width 0.
         */
        val visibleWidth = max(0.0, visibleRectEnd - visibleRectStart)
        return VisibleSliceBounds(visibleRectStart, visibleRectEnd, visibleWidth)
    }

    /**
     * Checks if a time range (representing a slice) is visible within the current visible time window.
     * For instant slices (where start == end), it uses a small pixel threshold to ensure visibility.
     */
    fun isSliceInViewport(
        tStart: Long,
        tEnd: Long,
        visible: TimeSpan,
        state: PerfettoTraceState? = null
    ): Boolean {
        val isInstant = tStart == tEnd
        // Instant slices need a pixel check because a zero-length time range can sit just outside
        // the window while its marker still shows. Without state, the time-overlap check is used
        // instead.
        return if (isInstant && state != null) {
            val rectStart = state.timeToPx(tStart)
            // 5 px either side matches the 10 px diamond outline used for instant slices.
            val halfSize = 5.0
            rectStart + halfSize >= 0.0 && rectStart - halfSize <= state.width
        } else {
            // Check if the slice overlaps the visible window
            tEnd >= visible.startNs && tStart <= visible.endNs
        }
    }

    /**
     * Determines if a slice (described by its time range) is being "hit" by a mouse at a specific X coordinate.
     */
    fun isSliceHit(
        state: PerfettoTraceState,
        tStart: Long,
        tEnd: Long,
        mouseX: Double,
        timeAtMouse: Long = state.pxToTime(mouseX),
        isIncomplete: Boolean = false
    ): Boolean {
        val isInstant = tStart == tEnd
        return if (isInstant) {
            val rectStart = state.timeToPx(tStart)
            val halfSize = 5.0
            mouseX >= rectStart - halfSize && mouseX <= rectStart + halfSize
        } else {
            // For incomplete slices tEnd is ignored.
            if (isIncomplete) {
                // Incomplete slice has no known end, so it is hit anywhere from its start onwards.
                tStart <= timeAtMouse
            } else {
                // A slice is hit if the time at the mouse is within its [start, end] range.
                tStart <= timeAtMouse && timeAtMouse <= tEnd
            }
        }
    }

    data class SelectionOutlineBounds(
        val x: Double,
        val width: Double,
        val type: OutlineType
    )

    /**
     * Calculates the horizontal bounds and [OutlineType] for the selection outline of a slice.
     */
    fun calculateSelectionOutlineBounds(
        rectStart: Double,
        rectEnd: Double,
        isInstant: Boolean
    ): SelectionOutlineBounds {
        val outlineX = if (isInstant) rectStart - 5.0 else rectStart
        /**
         * At least 1 px wide, so very short slices still get a visible outline.
         */
        val outlineWidth = if (isInstant) 10.0 else max(1.0, rectEnd - rectStart)
        val outlineType = if (isInstant) OutlineType.DIAMOND else OutlineType.RECTANGLE
        return SelectionOutlineBounds(outlineX, outlineWidth, outlineType)
    }

    /**
     * Calculates the selection outline for a slice.
     */
    fun calculateSelectionOutline(
        rectStart: Double,
        rectEnd: Double,
        y: Double,
        isInstant: Boolean
    ): SliceSelectionOutline {
        val bounds = calculateSelectionOutlineBounds(rectStart, rectEnd, isInstant)
        return SliceSelectionOutline(bounds.x, y, bounds.width, bounds.type)
    }
}
