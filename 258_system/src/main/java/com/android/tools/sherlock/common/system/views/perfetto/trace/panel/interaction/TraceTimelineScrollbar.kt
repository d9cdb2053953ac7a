/*
 * Shows which part of a trace is visible on a horizontal scrollbar, measured in ten-thousandths of
 * the total range, and turns user drags into time scrolls. update() sets the thumb from the
 * visible and total ranges. The overridden setValues lowers isDragging while it runs, so
 * DragListener ignores the events that causes, and only user moves call navigator.scrollToTime and
 * redraw(true).
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.intellij.ui.components.JBScrollBar

import java.awt.Adjustable
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

class TraceTimelineScrollbar(
  private val navigator: ScrollablePanel.HorizontalScrollState,
  private val redraw: (Boolean) -> Unit,
) : JBScrollBar(Adjustable.HORIZONTAL) {
  private val isDragging = AtomicBoolean(true) // Guards against updates ruining the drag

  init {
    isOpaque = true
    unitIncrement = 10
    blockIncrement = BLOCK_INCREMENT
    addAdjustmentListener(
      DragListener { value ->
        val trace: TimeSpan = navigator.totalRange
        // Maps the permyriad value back to nanoseconds, e.g. start 1000, duration 20000, value
        // 5000 gives 1000 + 5000 * 20000 / 10000 = 11000.
        if (navigator.scrollToTime(trace.startNs + value * trace.durationNs / MYRIAD.toInt())) {
          redraw(true)
        }
      }
    )
  }

  fun update(visibleRange: TimeSpan, totalRange: TimeSpan) {
    // An empty or negative range disables the bar and keeps permyriad from dividing by zero.
    if (totalRange.durationNs <= 0) {
      isEnabled = false
      setValues(0, 0, 0, 0)
      return
    }

    val thumbValue = permyriad(visibleRange.startNs - totalRange.startNs, totalRange.durationNs)
    // The thumb is kept at least 1% of the track, so a 10 ns window in 1,000,000 ns gets 100, not
    // 0.
    val thumbSize = max(BLOCK_INCREMENT, permyriad(visibleRange.durationNs, totalRange.durationNs))

    isEnabled = true
    setValues(thumbValue, thumbSize, 0, MYRIAD.toInt())
  }

  private fun permyriad(value: Long, total: Long): Int {
    // Clamped to 0..10000, so a visible start before the trace start yields 0.
    return max(0.0, min(MYRIAD, MYRIAD * value / total)).toInt()
  }

  override fun setValues(newValue: Int, newExtent: Int, newMin: Int, newMax: Int) {
    isDragging.set(false)
    super.setValues(newValue, newExtent, newMin, newMax)
    isDragging.set(true)
  }

  inner class DragListener(private val onDrag: (value: Int) -> Unit) : AdjustmentListener {
    override fun adjustmentValueChanged(e: AdjustmentEvent) {
      // getAndSet both tests the flag and re-arms it for the next event.
      if (isDragging.getAndSet(true)) {
        onDrag(value)
      }
    }
  }

  companion object {
    const val BLOCK_INCREMENT = 100
    const val MYRIAD = 10_000.0
  }
}
