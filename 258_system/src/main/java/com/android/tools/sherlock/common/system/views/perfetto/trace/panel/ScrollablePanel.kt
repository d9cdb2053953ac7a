package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.intellij.ui.components.JBScrollBar
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.math.max
import kotlin.math.min

abstract class ScrollablePanel(
  private val verticalScrollState: VerticalScrollState,
  private val horizontalScrollState: HorizontalScrollState
) : JComponent() {

  /**
   * State interface for panels that support their content being scrolled to a given point in time
   * and/or zoomed.
   */
  interface HorizontalScrollState {
    val totalRange: TimeSpan
    val visibleRange: TimeSpan
    fun scrollToTime(timeNs: Long): Boolean
    fun zoom(cursorXPos: Double, zoomFactor: Double): Boolean
    fun panVisibleTime(deltaPx: Double): Boolean
    fun setVisibleTime(range: TimeSpan): Boolean
  }

  companion object {
    private fun disableScrollBar(bar: Scrollbar) {
      bar.isEnabled = false
      // This goes through the overriding setValues, so the resulting event is not reported as a
      // drag.
      bar.setValues(0, 0, 0, 0)
    }

    /**
     * Returns a number between 0 and 10000.
     *
     * This is used so the potentially high resolution of [value] doesn't overflow a `Int`
     * (which is what [Scrollbar] uses), but is still high enough to be practically smooth.
     * It's expected to pass this value to [Scrollbar], which is why the return value is an `Int`.
     */
    private fun permyriad(value: Long, total: Long): Int =
      max(0L, min(10000L, 10000 * value / total)).toInt()
  }

  interface VerticalScrollState {
    val vertScrollOffset: Double
    val maxVertScrollOffset: Double

    /**
     * Scroll the panel to [y].
     *
     * @return true if the view has changed, or false otherwise.
     */
    fun scrollToY(y: Double): Boolean

    companion object {
      val NONE = object : VerticalScrollState {
        override val vertScrollOffset = 0.0
        override val maxVertScrollOffset = 0.0
        override fun scrollToY(y: Double): Boolean = false
      }
    }
  }

  /**
   * A `JBScrollBar` whose thumb and track are always opaque.
   * <br></br>
   * It calls [onDrag] when the user drags the scrollbar, but not when the scrollbar's values
   * are set programmatically through [setValues].
   */
  inner class Scrollbar(orientation: Int, onDrag: () -> Unit) : JBScrollBar(orientation) {

    // Set to false by setValues() so that the adjustment event it causes is ignored.
    // A value of true indicates that changes from here on out come from the user.
    val isDragging = AtomicBoolean(true)

    init {
      setOpaque(true)
      // Units follow each bar's scale: 10 is 0.1% of the trace horizontally, but 10 pixels
      // vertically.
      unitIncrement = 10
      blockIncrement = 100
      addAdjustmentListener(DragListener(onDrag = onDrag))
    }

    override fun setValues(newValue: Int, newExtent: Int, newMin: Int, newMax: Int) {
      // Values set here come from our own code rather than from the user, so the adjustment
      // event they trigger must not be reported as a drag.
      isDragging.set(false)
      // The flag is cleared before this call because Swing fires the adjustment event from within
      // it.
      super.setValues(newValue, newExtent, newMin, newMax)
    }

    /**
     * A listener that propagates changes in the scroll-bar from Swing to the [onDrag] callback.
     */
    inner class DragListener(
      private val onDrag: () -> Unit
    ) : AdjustmentListener {
      override fun adjustmentValueChanged(e: AdjustmentEvent) {
        // getAndSet re-arms the flag, so only the one event caused by setValues is ignored and
        // later events count as drags.
        if (!isDragging.getAndSet(true)) {
          // If we were not dragging then we received the callback from our own setValues().
          // In that case treat as a no-op, since we already know about this value and created it.
          return
        }
        onDrag()
      }
    }
  }

  var horizontalScrollbar = Scrollbar(SwingConstants.HORIZONTAL, ::onHorizontalScroll)
  var verticalScrollbar = Scrollbar(SwingConstants.VERTICAL, ::onVerticalScroll)

  protected abstract val contentHeight: Int
  protected abstract val visibleHeight: Int

  /**
   * Redraw the content of the underlying scrollable panel, however it chooses to do so.
   */
  abstract fun redrawContent()

  fun onHorizontalScroll() {
    // We have x and we want t.
    // xf = (x - x0) / (x1 - x0)  -- Fraction of position along axis.
    //  t = t0 + (t1 - t0) * xf   -- Reverse interpolate to T space using fraction.
    val trace = horizontalScrollState.totalRange
    val sel = horizontalScrollbar.value
    // The bar value is in permyriads of the total range, so this maps it back to nanoseconds. For
    // example, value 2500 on an 8,000,000 ns trace scrolls to start plus 2,000,000 ns.
    if (horizontalScrollState.scrollToTime(trace.startNs + sel * trace.durationNs / 10000)) {
      redrawContent()
    }
  }

  fun onVerticalScroll() {
    val sel = verticalScrollbar.value.toDouble()
    if (verticalScrollState.scrollToY(sel)) {
      redrawContent()
    }
  }

  fun updateHorizontalBar() {
    val bar = horizontalScrollbar
    val visibleRange = horizontalScrollState.visibleRange
    val totalRange = horizontalScrollState.totalRange
    // A zero-length trace would divide by zero in permyriad, so the bar is disabled instead.
    if (totalRange.durationNs == 0L) {
      disableScrollBar(bar)
      return
    }

    // Both values are permyriads of the whole trace. Viewing 2 to 4 s of a 10 s trace gives value
    // 2000 and extent 2000.
    val thumbValue = permyriad(
      value = visibleRange.startNs - totalRange.startNs,
      total = totalRange.durationNs
    )
    val thumbSize = permyriad(
      value = visibleRange.durationNs,
      total = totalRange.durationNs
    )
      .coerceAtLeast(100) // Make sure the thumb is always at least 1% of its track.
    bar.isEnabled = true
    bar.setValues(thumbValue /* value */,
        thumbSize /* extent */,
        0 /* min */,
        10000 /* max */)
  }

  fun updateVerticalBar() {
    val bar = verticalScrollbar
    val maxScrollOffset = verticalScrollState.maxVertScrollOffset
    // A zero or negative maximum offset leaves nothing to scroll.
    if (maxScrollOffset <= 0) {
      disableScrollBar(bar)
      return
    }

    // The vertical bar works in pixels: its range is 0 to contentHeight with a visibleHeight
    // extent, and onVerticalScroll reads the value back as a y offset.
    val thumbValue = verticalScrollState.vertScrollOffset.toInt()
    val thumbSize = visibleHeight
    bar.isEnabled = true
    bar.setValues(thumbValue /* value */,
        thumbSize /* extent */,
        0 /* min */,
        contentHeight /* max */)
  }

  fun updateScrollbars() {
    updateHorizontalBar()
    updateVerticalBar()
  }
}
