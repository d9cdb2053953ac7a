package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import androidx.annotation.VisibleForTesting
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import kotlin.math.abs

/**
 * Stateless utility object for trace zoom range calculations.
 */
internal object TraceZoomUtils {

    /**
     * Calculates the desired visible range when focusing the view.
     *
     * Priority:
     * 1. Centered Selection: If selection exists AND is already well-centered, expand it (padded).
     * 2. Decentered Selection: If selection exists but is NOT centered, center the current view on it.
     * 3. Highlight: If a highlight exists, use it (padded).
     * 4. Fallback: Returns currentVisible (no change).
     */
    internal fun calculateFocusedRange(
        selectionRange: TimeSpan,
        highlightRange: TimeSpan,
        visibleRange: TimeSpan,
        traceRange: TimeSpan,
        minDurNs: Long
    ): TimeSpan {
        // Tolerance: 10% of current view width
        val centerToleranceNs = visibleRange.durationNs * 0.1

        // A ZERO span means no selection. A selection always takes priority over the highlight.
        if (selectionRange != TimeSpan.ZERO) {
            val currentCenter = (visibleRange.startNs + visibleRange.endNs) / 2
            val selCenter = (selectionRange.startNs + selectionRange.endNs) / 2

            val diff = abs(currentCenter - selCenter)
            // With a 1000 ns view, centers less than 100 ns apart count as centered.
            val isCentered = diff < centerToleranceNs

            if (!isCentered) {
                // Not centered: Pan to center the selection while keeping current zoom level.
                val half = visibleRange.durationNs / 2
                // Keeps the current width around the selection center: view 0..1000 with selection
                // center 3000 gives 2500..3500.
                val newSpan = TimeSpan(selCenter - half, selCenter + half)

                // Ensure we don't pan outside the trace boundaries
                if (traceRange.contains(newSpan)) {
                    // The panned span is returned only when it lies wholly inside the trace.
                    // Otherwise the selection is fitted instead.
                    return newSpan
                }
                // If we can't place it (edge case), update both pan and zoom to fit
            }

            // If centered (or unable to pan), ensure selection is nicely zoomed/fitted
            return calculateZoomToFit(selectionRange, traceRange, minDurNs)
        }

        if (highlightRange != TimeSpan.ZERO) {
            return calculateZoomToFit(highlightRange, traceRange, minDurNs)
        }

        return visibleRange
    }

    /**
     * Helper method to calculate a range that adds 5% padding around the provided input range,
     * ensuring the result meets a minimum duration and fits within the bounds of the parent range.
     */
    @VisibleForTesting
    fun calculateZoomToFit(range: TimeSpan, traceRange: TimeSpan, minDurNs: Long): TimeSpan {
        // Add 5% padding
        val padding = (range.durationNs * 0.05).toLong()
        // Padding is 5% of the range on each side: 1000..2000 becomes 950..2050.
        var newStart = range.startNs - padding
        var newEnd = range.endNs + padding

        // Enforce Minimum Duration
        if (newEnd - newStart < minDurNs) {
            val center = (newStart + newEnd) / 2
            // Integer halving means an odd minDurNs yields a span one nanosecond short.
            val half = minDurNs / 2
            newStart = center - half
            newEnd = center + half
        }

        // Shift logic to keep within bounds (Right Edge)
        if (newEnd > traceRange.endNs) {
            // The right edge is clamped first, then the left. For trace 0..1000 and range
            // 900..1000, the padded 895..1005 shifts to 890..1000.
            val excess = newEnd - traceRange.endNs
            newEnd = traceRange.endNs
            newStart = maxOf(traceRange.startNs, newStart - excess)
        }

        // Shift logic to keep within bounds (Left Edge)
        if (newStart < traceRange.startNs) {
            val needed = traceRange.startNs - newStart
            newStart = traceRange.startNs
            // When the span is wider than the trace, both clamps leave exactly the trace range,
            // which may be shorter than minDurNs.
            newEnd = minOf(traceRange.endNs, newEnd + needed)
        }

        return TimeSpan(newStart, newEnd)
    }
}
