package com.android.tools.sherlock.common.system.views.utils

import kotlin.time.TimeSource

/**
 * One smooth move of a Double from a start to a target value, eased out, over a time that grows with
 * the distance (at least [AnimatableDouble.MINIMUM_ANIMATION_DURATION]).
 */
class SmoothAnimator(
  timeSource: TimeSource = TimeSource.Monotonic,
  scheduler: FrameScheduler = DefaultFrameScheduler(),
) {
  private var value = 0.0
  private val animator = ValueAnimator({ value }, timeSource, scheduler, AnimatableDouble.TARGET_FRAME_INTERVAL)

  fun start(from: Double, to: Double, onUpdate: (Double) -> Unit, onDone: () -> Unit) {
    value = from
    val spec =
      ValueAnimator.Spec<Double>(
        interpolate = { a, b, progress -> Easings.lerp(a, b, progress) },
        durationOf = { a, b -> maxOf(AnimatableDouble.MINIMUM_ANIMATION_DURATION, AnimatableDouble.computeDistanceDuration(b - a)) },
        easing = Easings.outCubic,
      )
    animator.animateTo(
      to,
      spec,
      onUpdate = {
        value = it
        onUpdate(it)
      },
      onEnd = { completed -> if (completed) onDone() },
    )
  }

  fun stop() = animator.stop()
}
