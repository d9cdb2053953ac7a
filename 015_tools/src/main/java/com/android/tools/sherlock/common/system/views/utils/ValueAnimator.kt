package com.android.tools.sherlock.common.system.views.utils

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import org.jetbrains.annotations.VisibleForTesting

/**
 * Tick-driven value animator for a single abstract `T` (scalar, velocity vector, tuple, ...).
 *
 * Each move is a [Run] holding its target, its scheduled [Cancellable] and its end callbacks; a new
 * [animateTo] cancels the current run and starts a fresh one from `currentValue()`. [stop] finalizes
 * cleanly so [join] callbacks still fire.
 *
 * @param currentValue live source of truth for the animated value.
 * @param timeSource monotonic clock used to compute per-tick progress.
 * @param scheduler the [FrameScheduler] that paces ticks.
 * @param frameInterval nominal time between ticks the scheduler should align to.
 */
class ValueAnimator<T>(
  private val currentValue: () -> T,
  private val timeSource: TimeSource = TimeSource.Monotonic,
  private val scheduler: FrameScheduler = DefaultFrameScheduler(),
  private val frameInterval: Duration = TARGET_FRAME_INTERVAL,
) {
  /** Per-animation configuration. */
  data class Spec<T>(
    /** `T` flows through every method so generic [ValueAnimator] callers can move abstract `T`s. */
    val interpolate: (from: T, to: T, progress: Double) -> T,
    val durationOf: (from: T, to: T) -> Duration,
    val easing: (progress: Double) -> Double = Easings.linear,
    val hasArrived: (from: T, to: T) -> Boolean = { _, _ -> false },
  )

  /** State for one animation: its scheduled [task] and every [join] callback. */
  private class Run<T>(val target: T, onEnd: (completed: Boolean) -> Unit) {
    var task: Cancellable? = null
    val callbacks: MutableList<(completed: Boolean) -> Unit> = mutableListOf(onEnd)

    fun end(completed: Boolean) {
      callbacks.forEach { it(completed) }
    }
  }

  private var activeRun: Run<T>? = null

  val isRunning: Boolean
    get() = activeRun != null

  /** Where the value is heading: the live target while animating, else the current value. */
  val destination: T
    get() = activeRun?.target ?: currentValue()

  /**
   * Invokes [onEnd] once: `true` when the in-flight run reaches its target, `false` if it is
   * cancelled, and `true` right away when nothing is running. Joins an already-in-flight run rather
   * than starting one.
   */
  fun join(onEnd: (completed: Boolean) -> Unit) {
    val run = activeRun
    if (run == null) {
      onEnd(true) // nothing in flight
      return
    }
    run.callbacks.add(onEnd)
  }

  fun animateTo(
    to: T,
    spec: Spec<T>,
    onUpdate: (value: T) -> Unit,
    onEnd: (completed: Boolean) -> Unit = {},
  ) {
    val from = currentValue()
    val previous = activeRun
    val run = Run(to, onEnd)
    // When hasArrived holds, the zero duration makes the first tick emit target and finish.
    val animationDuration = if (spec.hasArrived(from, to)) Duration.ZERO else spec.durationOf(from, to)
    // Set before cancelling the previous task, so any frame of the old run that still fires sees
    // itself replaced and returns false.
    activeRun = run
    previous?.task?.cancel() // drop the superseded run's in-flight frame

    val start = timeSource.markNow()
    run.task =
      scheduler.schedule(frameInterval) schedule@{
        // Identity, not equality, is checked, so a frame from a superseded or stopped run never
        // emits a value, even when two runs share an equal target.
        if (activeRun !== run) return@schedule false // superseded or stopped
        val progress =
          when {
            animationDuration <= Duration.ZERO -> 1.0
            else -> minOf(1.0, start.elapsedNow() / animationDuration)
          }
        if (progress < 1.0) {
          onUpdate(spec.interpolate(from, to, spec.easing(progress)))
          // Re-checked after onUpdate, because that callback may itself start a new run or call
          // stop, and the old run must then stop ticking.
          activeRun === run // keep ticking while this run is still current
        } else {
          onUpdate(to)
          finishIfStillActive(run)
          false
        }
      }
    // End the run we just replaced only after the new one is live, so its callbacks see the new
    // run as active.
    previous?.end(completed = false)
  }

  /**
   * Halts any in-flight animation but leaves the current value as-is. Does not auto-start a new
   * animation.
   */
  fun stop() {
    val run = activeRun ?: return
    // Cleared before notifying, so end callbacks see isRunning false, and a join made from them
    // fires right away with true.
    activeRun = null
    interrupt(run)
  }

  private fun finishIfStillActive(run: Run<T>) {
    // A replaced run was already ended with false by animateTo, so it must not also report true
    // here.
    if (activeRun !== run) return // superseded; already ended by its replacement
    activeRun = null
    run.end(completed = true)
  }

  /** Cancels a stopped [run]'s in-flight frame and notifies its [join] callbacks. */
  private fun interrupt(run: Run<T>) {
    run.task?.cancel()
    run.end(completed = false)
  }

  companion object {
    /**
     * Nominal time between ticks, for the scheduler to align to: 16 ms. Progress is computed from
     * real elapsed time, so this sets resolution rather than duration.
     */
    @VisibleForTesting internal val TARGET_FRAME_INTERVAL = 16.toDuration(DurationUnit.MILLISECONDS)
  }
}
