package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.utils.DefaultFrameScheduler
import com.android.tools.sherlock.common.system.views.utils.Easings
import com.android.tools.sherlock.common.system.views.utils.FrameScheduler
import com.android.tools.sherlock.common.system.views.utils.ValueAnimator
import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceIn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import org.jetbrains.annotations.VisibleForTesting

/**
 * Owns the vertical scroll state of a panel, split into direct and animated moves:
 * [scrollToY] jumps straight to the position, while [scrollToSmooth] glides there through
 * the shared [SmoothScrollState] animation.
 *
 * Both clamp to `[0, maxVertScrollOffset]`.
 *
 * @param timeSource time source driving the scroll animation
 * @param scheduler frame scheduler driving the animation frames
 * @param onDirectViewChange fired when [scrollToY] is called; [scrollToSmooth] never fires it
 * @param onScroll fired whenever the scroll offset actually changes — from a direct jump or a
 *   smooth-animation tick. Not invoked for the [maxVertScrollOffset] setter.
 */
class VerticalScrollModel(
    timeSource: TimeSource = TimeSource.Monotonic,
    scheduler: FrameScheduler = DefaultFrameScheduler(),
    private val onDirectViewChange: () -> Unit = {},
    private val onScroll: () -> Unit,
) : ScrollablePanel.VerticalScrollState, SmoothScrollState<Double> {

  /** Current vertical scroll offset in pixels (0 = top). */
  override var vertScrollOffset: Double = 0.0
    private set

  /** Largest useful vertical scroll offset. Lowering this re-clamps the current offset down. */
  override var maxVertScrollOffset: Double = 0.0
    set(value) {
      field = max(0.0, value)
      // The field is set first so that clamp() uses the new bound; an offset above a lowered
      // maximum drops to it without firing onScroll.
      vertScrollOffset = clamp(vertScrollOffset)
    }

  // The animator reads the live offset, so each smooth scroll starts from wherever the previous
  // jump or animation left it.
  private val verticalScroller = ValueAnimator({ vertScrollOffset }, timeSource, scheduler)

  /** Current (possibly mid-animation) position. */
  override val position: Double
    get() = vertScrollOffset

  /** Where a smooth scroll is heading, already clamped to the scrollable range. */
  override val destination: Double
    get() = clamp(verticalScroller.destination)

  override fun scrollToY(y: Double): Boolean {
    val changed = applyScroll(y)
    stopSmooth() // a direct scroll supersedes any in-flight smooth scroll
    onDirectViewChange()
    return changed
  }

  private fun clamp(y: Double): Double =
    y.coerceIn(0.0, maxVertScrollOffset)

  private fun applyScroll(y: Double): Boolean {
    val newScrollOffset = clamp(y)

    // Only a real change fires onScroll, so a clamped target at the current edge returns false
    // silently.
    if (newScrollOffset != vertScrollOffset) {
      vertScrollOffset = newScrollOffset
      onScroll()
      return true
    }

    return false
  }

  override fun scrollToSmooth(target: Double, onEnd: (completed: Boolean) -> Unit) {
    val targetY = clamp(target)
    // Both sides are clamped, so any target past the same edge counts as the running destination
    // and the animation is not restarted.
    if (targetY == destination) { // already heading there; wait for the running animation
      verticalScroller.join(onEnd)
      return
    }
    // Animation ticks go through applyScroll, so they fire onScroll but never onDirectViewChange.
    verticalScroller.animateTo(targetY, SMOOTH_SCROLL_SPEC, { applyScroll(it) }, onEnd)
  }

  override fun stopSmooth() {
    verticalScroller.stop()
  }

  companion object {
    // The duration is a fixed base plus a term proportional to the scrolled distance.
    private const val DURATION_MS_PER_UNIT = 0.1
    /**
     * Moves shorter than one pixel snap instead of animating.
     */
    private const val SNAP_THRESHOLD = 1.0

    @VisibleForTesting
    internal val BASE_ANIMATION_DURATION: Duration = 400.milliseconds

    /**
     * The sign of the distance is dropped, e.g. 2000 px up or down gives 200 ms, 600 ms in total
     * with the base.
     */
    @VisibleForTesting
    internal fun computeDistanceDuration(distance: Double): Duration =
        (abs(distance) * DURATION_MS_PER_UNIT).milliseconds

    /** Glides the scroll position with quintic easing out. */
    @VisibleForTesting
    internal val SMOOTH_SCROLL_SPEC: ValueAnimator.Spec<Double> =
        ValueAnimator.Spec(
            Easings::lerp,
            { from: Double, to: Double -> BASE_ANIMATION_DURATION + computeDistanceDuration(to - from) },
            Easings.outQuint,
            { from: Double, to: Double -> abs(to - from) < SNAP_THRESHOLD },
        )
  }
}
