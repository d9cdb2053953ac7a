/*
 * Keeps a trace panel's visible time window inside the trace's total range. It holds a
 * high-precision span plus a TimeSpan derived from it. Panning, zooming, scroll-to-time and the
 * range setters all go through setVisibleTimeSpan, which clamps the span, cancels any running
 * animation and fires onDirectViewChange. Smooth scrolling instead gives a target to a
 * ValueAnimator, which sends each frame's interpolated span through applyVisibleTimeSpan without
 * stopping itself. onVisibleRangeChanged fires only when the clamped span or its derived range
 * actually differs.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.HighPrecisionTime
import com.android.tools.sherlock.common.system.perfetto.HighPrecisionTimeSpan
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.utils.DefaultFrameScheduler
import com.android.tools.sherlock.common.system.views.utils.Easings
import com.android.tools.sherlock.common.system.views.utils.FrameScheduler
import com.android.tools.sherlock.common.system.views.utils.ValueAnimator
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.TimeSource
import org.jetbrains.annotations.VisibleForTesting

/**
 * The horizontal scroll model of the panel.
 */
@StabilityInferred(parameters = 0)
class HorizontalScrollModel(
  private val traceTimeProvider: () -> TimeSpan,
  private val widthProvider: () -> Double,
  private val nanosPerPxProvider: () -> Double,
  timeSource: TimeSource = TimeSource.Monotonic,
  scheduler: FrameScheduler = DefaultFrameScheduler(),
  private val isUiInitializedProvider: () -> Boolean = { true },
  private val onDirectViewChange: () -> Unit = {},
  private val onVisibleRangeChanged: () -> Unit,
) : ScrollablePanel.HorizontalScrollState, SmoothScrollState<TimeSpan> {

  // The source of truth for the window; it keeps a fractional start, so small pans and zooms can
  // add up before visibleRange is derived from it.
  var visibleTimeSpan: HighPrecisionTimeSpan =
    HighPrecisionTimeSpan.fromTimeSpan(traceTimeProvider())
    private set

  /**
   * The visible part of the [ScrollablePanel]'s timeline, derived from [visibleTimeSpan].
   */
  override var visibleRange: TimeSpan = traceTimeProvider()
    private set

  override val totalRange: TimeSpan
    get() = traceTimeProvider()

  override val position: TimeSpan
    get() = visibleRange

  // The animator's target clamped to the trace; scrollToSmooth compares new targets with it to
  // spot a repeated request.
  override val destination: TimeSpan
    get() = toVisibleRange(smoothAnimator.destination.fitWithin(totalRange))

  // The start value is read through a lambda, so each animation starts from wherever direct
  // changes left visibleTimeSpan.
  private val smoothAnimator =
    ValueAnimator<HighPrecisionTimeSpan>(
      currentValue = { visibleTimeSpan },
      timeSource = timeSource,
      scheduler = scheduler,
    )

  // The animation is stopped after applying, so a later frame cannot overwrite this directly set
  // value.
  fun setVisibleTimeSpan(timeSpan: HighPrecisionTimeSpan): Boolean {
    val changed = applyVisibleTimeSpan(timeSpan)
    stopSmooth()
    onDirectViewChange()
    return changed
  }

  private fun applyVisibleTimeSpan(timeSpan: HighPrecisionTimeSpan): Boolean {
    val boundedSpan = timeSpan.fitWithin(totalRange)
    val newVisibleRange = toVisibleRange(boundedSpan)
    // A change in either the precise span or its derived range counts, so a fractional-only move
    // still notifies.
    if (visibleTimeSpan == boundedSpan && visibleRange == newVisibleRange) return false

    visibleTimeSpan = boundedSpan
    visibleRange = newVisibleRange
    onVisibleRangeChanged()
    return true
  }

  private fun toVisibleRange(span: HighPrecisionTimeSpan): TimeSpan {
    return span.toTimeSpan(totalRange)
  }

  override fun scrollToSmooth(
    target: TimeSpan,
    onEnd: (changed: Boolean) -> Unit,
  ) {
    val total = totalRange
    // An empty or inverted target ends at once, reporting true, without touching the view or the
    // animator.
    if (target.durationNs <= 0) {
      onEnd(true)
      return
    }

    // An empty trace leaves nothing to scroll to, so any running animation is stopped first.
    if (total.durationNs <= 0) {
      smoothAnimator.stop()
      onEnd(true)
      return
    }

    // Boundedness preferred over duration preservation, requested duration is flexible.
    val bounded = target.boundedBy(total)
    // If clipping leaves no duration, the fallback keeps the target's duration inside the trace.
    val boundedTarget = if (bounded.durationNs > 0) bounded else target.boundedByPreservingDuration(total)
    // A request for the current destination attaches onEnd to the running animation instead of
    // restarting its timing.
    if (boundedTarget == destination) {
      smoothAnimator.join(onEnd)
      return
    }
    // Until the UI is shown there is nothing to animate: the view jumps to the target.
    if (!isUiInitializedProvider()) {
      onEnd(setVisibleTimeSpan(HighPrecisionTimeSpan.fromTimeSpan(boundedTarget)))
      return
    }
    // Frames use applyVisibleTimeSpan, which clamps and notifies but neither stops the animator
    // nor fires onDirectViewChange.
    smoothAnimator.animateTo(
      to = HighPrecisionTimeSpan.fromTimeSpan(boundedTarget),
      spec = NAVIGATION_SPEC,
      onUpdate = ::applyVisibleTimeSpan,
      onEnd = onEnd,
    )
  }

  override fun stopSmooth() {
    smoothAnimator.stop()
  }

  fun setVisibleTime(offsetNs: Double, durationNs: Double): Boolean {
    // The offset is relative to the trace start: a trace starting at 1000 with offsetNs 250.5
    // gives a start of 1000 + 250.5.
    val startHp = HighPrecisionTime(totalRange.startNs, 0.0).add(offsetNs)
    return setVisibleTimeSpan(HighPrecisionTimeSpan(startHp, durationNs))
  }

  override fun setVisibleTime(range: TimeSpan): Boolean {
    val bounded = range.boundedBy(totalRange)
    return setVisibleTimeSpan(HighPrecisionTimeSpan.fromTimeSpan(bounded))
  }

  override fun scrollToTime(timeNs: Long): Boolean {
    val newStart = HighPrecisionTime(timeNs, 0.0)
    // Only the start moves; the current duration is kept, and the result is still clamped to the
    // trace.
    return setVisibleTimeSpan(HighPrecisionTimeSpan(newStart, visibleTimeSpan.durationNs))
  }

  override fun panVisibleTime(deltaPx: Double): Boolean {
    // For example, 20 px at 500 ns/px shifts the window by 10000 ns, with the sign following
    // deltaPx.
    val deltaNs = deltaPx * nanosPerPxProvider()
    return setVisibleTimeSpan(visibleTimeSpan.translate(deltaNs))
  }

  override fun zoom(cursorXPos: Double, zoomFactor: Double): Boolean {
    if (!zoomFactor.isFinite() || zoomFactor <= 0) {
      return false
    }

    val curSpanDurNs = visibleTimeSpan.durationNs
    // Zooming in at or below 10 ns leaves the span as it is, but still stops any smooth scroll and
    // fires onDirectViewChange.
    if (zoomFactor < 1.0 && curSpanDurNs <= MAX_ZOOM_SPAN.inWholeNanoseconds) {
      return setVisibleTimeSpan(visibleTimeSpan)
    }

    val width = widthProvider()
    // The cursor x is shifted by 280 px and clamped to [0, width], giving the anchor ratio: width
    // 1000 and cursor 780 give 0.5. A width of zero falls back to the middle.
    val centerRatio =
      if (width > 0) {
        (cursorXPos - 280.0).coerceIn(0.0, width) / width
      } else 0.5
    val scaledSpan =
      visibleTimeSpan.scale(zoomFactor, centerRatio, MAX_ZOOM_SPAN.inWholeNanoseconds.toDouble())
    return setVisibleTimeSpan(scaledSpan)
  }

  companion object {
    val MAX_ZOOM_SPAN: Duration = 10.nanoseconds

    @VisibleForTesting internal val NAVIGATION_DURATION: Duration = 250.milliseconds

    /**
     * Every navigation takes 250 ms whatever its distance, eases out cubically, and counts as
     * arrived only on exact equality.
     */
    private val NAVIGATION_SPEC =
      ValueAnimator.Spec<HighPrecisionTimeSpan>(
        interpolate = ::logZoomInterpolate,
        durationOf = { _, _ -> NAVIGATION_DURATION },
        easing = Easings.outCubic,
        hasArrived = { from, to -> from == to },
      )

    /**
     * Duration changes geometrically, so equal zoom ratios take equal time, while the centre moves
     * linearly.
     */
    @VisibleForTesting
    internal fun logZoomInterpolate(
      from: HighPrecisionTimeSpan,
      to: HighPrecisionTimeSpan,
      fraction: Double,
    ): HighPrecisionTimeSpan {
      if (fraction <= 0.0) return from
      if (fraction >= 1.0) return to
      val fromDur = from.durationNs.coerceAtLeast(1.0)
      val toDur = to.durationNs.coerceAtLeast(1.0)
      // Durations are floored at 1 ns so the ratio stays finite; from 1000 ns to 100000 ns at
      // fraction 0.5 this gives 1000 × 100^0.5 = 10000 ns.
      val duration = fromDur * (toDur / fromDur).pow(fraction)
      // The integral and fractional differences are taken separately, so large absolute timestamps
      // do not lose precision.
      val toStartOffset = (to.start.integral - from.start.integral) + (to.start.fractional - from.start.fractional)
      val fromCenterOffset = from.durationNs / 2.0
      val toCenterOffset = toStartOffset + (to.durationNs / 2.0)
      // Centres are measured from from.start, and the new start is the centre minus half the new
      // duration.
      val centerOffset = Easings.lerp(fromCenterOffset, toCenterOffset, fraction)
      return HighPrecisionTimeSpan(
        start = from.start.add(centerOffset - duration / 2.0),
        durationNs = duration,
      )
    }
  }
}
