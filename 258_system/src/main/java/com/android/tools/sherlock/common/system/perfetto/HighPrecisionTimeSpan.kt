package com.android.tools.sherlock.common.system.perfetto

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.ceil
import kotlin.math.max

/**
 * A time span with the start time being high precision.
 */
@StabilityInferred(parameters = 1)
data class HighPrecisionTimeSpan(val start: HighPrecisionTime, val durationNs: Double) {
  companion object {
    fun fromTimeSpan(timeSpan: TimeSpan) = HighPrecisionTimeSpan(
      HighPrecisionTime(timeSpan.startNs, 0.0),
      timeSpan.durationNs.toDouble()
    )
  }

  val end: HighPrecisionTime
    get() = start.add(durationNs)

  fun translate(deltaNs: Double): HighPrecisionTimeSpan {
    return HighPrecisionTimeSpan(start.add(deltaNs), durationNs)
  }

  /**
   * center picks the point that stays fixed: 0 keeps start and 1 keeps end. For example, duration
   * 100, ratio 0.5 and center 0.5 give duration 50 and move start by +25.
   */
  fun scale(ratio: Double, center: Double, minDurNs: Double = 0.0): HighPrecisionTimeSpan {
    val currentDuration = this.durationNs
    val newDuration = max(currentDuration * ratio, minDurNs)
    val durationDeltaNanos = currentDuration - newDuration
    val newStart = start.add(durationDeltaNanos * center)
    return HighPrecisionTimeSpan(newStart, newDuration)
  }

  fun fitWithin(bounds: TimeSpan): HighPrecisionTimeSpan {
    val maxDurNs = max(0.0, bounds.durationNs.toDouble())
    // Empty bounds yield an empty span; otherwise the duration is at least 1 nanosecond.
    val boundedDurNs = if (maxDurNs > 0.0) durationNs.coerceIn(1.0, maxDurNs) else 0.0

    // Handle cases where the span is larger than the bounds.
    if (boundedDurNs >= maxDurNs) {
      // A span that cannot fit, or empty bounds, becomes the whole bounds.
      return HighPrecisionTimeSpan(
        HighPrecisionTime(bounds.startNs, 0.0),
        maxDurNs
      )
    }

    // Handle cases where the span starts before the bounds.
    if (start.integral < bounds.startNs) {
      return HighPrecisionTimeSpan(
        HighPrecisionTime(bounds.startNs, 0.0),
        boundedDurNs
      )
    }

    // Handle cases where the span ends after the bounds.
    val endHp = start.add(boundedDurNs)
    // A fractional overshoot past endNs still counts as ending after the bounds.
    if (endHp.integral > bounds.endNs || (endHp.integral == bounds.endNs && endHp.fractional > 0.0)) {
      // Slides back so the span ends exactly on bounds.endNs.
      val clampedStart = HighPrecisionTime(bounds.endNs, 0.0).sub(boundedDurNs)
      return HighPrecisionTimeSpan(clampedStart, boundedDurNs)
    }

    // Otherwise we simply update the span's duration and reuse itself to preserve start time.
    return if (boundedDurNs == durationNs) this else HighPrecisionTimeSpan(start, boundedDurNs)
  }

  /**
   * Start is clamped into bounds, and end is clamped to between start and bounds.endNs. For
   * example, start (10, 0.4) with duration 2.3 gives end 10 + ceil(2.7) = 13.
   */
  fun toTimeSpan(bounds: TimeSpan): TimeSpan {
    val startNs = start.integral.coerceIn(bounds.startNs, bounds.endNs)
    val endNs = (start.integral + ceil(start.fractional + durationNs)
      .toLong()).coerceIn(startNs, bounds.endNs) // ceil will help ensure the conversion to an integral time does not reduce duration
    return TimeSpan(startNs, endNs)
  }
}
