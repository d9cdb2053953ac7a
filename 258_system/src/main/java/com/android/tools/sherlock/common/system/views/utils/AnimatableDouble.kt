package com.android.tools.sherlock.common.system.views.utils

import com.intellij.util.application
import org.jetbrains.annotations.VisibleForTesting
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * A helper class that wraps a Double value and provides a smooth animation using frame interpolation.
 *
 * This class encapsulates the animation loop and its associated animator state,
 * providing a clean way to animate scroll positions or zoom levels.
 */
class AnimatableDouble(
    private val getCurrentValue: () -> Double,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val scheduler: FrameScheduler = DefaultFrameScheduler()
) {
    private var animator: SmoothAnimator? = null
    private val animatorLock = Any()

    /**
     * Animates smoothly from the current value to a targetValue.
     *
     * If the targetValue is already reached (within a certain precision), any running animation is stopped and the
     * provided update is posted to the application via invokeLater.
     * Otherwise, it animates over a short duration, calling update with interpolated values.
     *
     * @param target The final value to animate to.
     * @param threshold The minimum distance before animation is considered necessary.
     * @param onDone An optional callback to execute when the animation completes.
     * @param onUpdate A callback executed every frame with the current interpolated value.
     * @return True if an animation was started, false if it finished immediately.
     */
    fun animateTo(
        target: Double,
        threshold: Double = 1.0,
        onDone: () -> Unit = {},
        onUpdate: (Double) -> Unit
    ): Boolean {
        // The start value is read once, before any lock is taken, and is both the distance check's
        // origin and the animation's starting point.
        val start = getCurrentValue()
        // Within the threshold nothing animates, but onUpdate(target) and onDone still run later,
        // so callers always see the final value. For example, target 100.4 from 100.0 with
        // threshold 1.0 returns false.
        if (abs(target - start) < threshold) {
            synchronized(animatorLock) {
                animator?.stop()
                animator = null
            }
            application.invokeLater {
                onUpdate(target)
                onDone()
            }
            return false
        }

        val newAnimator =
            SmoothAnimator(
                timeSource = timeSource,
                scheduler = scheduler
            )

        val onDoneCallback = {
            synchronized(animatorLock) {
                // Only clear the field if it still holds this animator; a later animateTo may
                // already have installed a newer one that must keep running.
                if (animator === newAnimator) {
                    animator = null
                }
            }
            onDone()
        }

        // Stopping the old animator, installing the new one and starting it all happen under one
        // lock, so overlapping calls never leave two animators running.
        synchronized(animatorLock) {
            animator?.stop()
            animator = newAnimator
            newAnimator.start(start, target, onUpdate, onDoneCallback)
        }

        return true
    }

    companion object {
        @VisibleForTesting
        internal val TARGET_FRAME_INTERVAL = 16.milliseconds // ~60fps

        @VisibleForTesting
        internal val MINIMUM_ANIMATION_DURATION = 400.milliseconds

        /**
         * 0.1 ms per unit of distance, so a distance of 5000 gives 500 ms and a distance of -2000
         * gives 200 ms.
         */
        @VisibleForTesting const val DURATION_MS_PER_UNIT = 0.1

        /**
         * Computes a dynamic duration for a smooth animation based on the absolute distance.
         * Uses a linear scale of [DURATION_MS_PER_UNIT] milliseconds per unit.
         */
        @VisibleForTesting
        internal fun computeDistanceDuration(distance: Double): Duration =
            (abs(distance) * DURATION_MS_PER_UNIT).milliseconds
    }
}
