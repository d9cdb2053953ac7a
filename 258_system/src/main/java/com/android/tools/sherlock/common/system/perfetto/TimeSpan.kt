/*
 * Represents an immutable nanosecond interval from startNs to endNs, with helpers to shift, clip
 * and slide it within bounds. Companion formatters render nanosecond counts as mixed-unit strings.
 * Duration and emptiness are computed once, at construction, from the two endpoints.
 */
package com.android.tools.sherlock.common.system.perfetto

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A time span in nanoseconds.
 *
 * @property startNs The timestamp of the span, in nanoseconds.
 * @property endNs The timestamp of the end of the span, in nanoseconds.
 */
@StabilityInferred(parameters = 1)
data class TimeSpan(val startNs: Long, val endNs: Long) {
  companion object {
    val ZERO = TimeSpan(0, 0)

    fun nanosToSeconds(nanos: Long) = nanos / 1e9

    /**
     * The sign is dropped via abs. Sub-unit remainders below the largest unit's shown digits are
     * discarded. For example, 1,234,567,890 ns gives "1s234.567ms", or "1s234ms" when shortened.
     */
    fun timeToString(timeNanoseconds: Long, isShortened: Boolean = false): String {
      val absoluteNanos = abs(timeNanoseconds)
      val microseconds = TimeUnit.NANOSECONDS.toMicros(absoluteNanos) % 1000
      val milliseconds = TimeUnit.NANOSECONDS.toMillis(absoluteNanos) % 1000
      val seconds = TimeUnit.NANOSECONDS.toSeconds(absoluteNanos)
      return if (seconds > 0) {
        if (microseconds != 0L && !isShortened) {
          String.format("%ds%03d.%03dms", seconds, milliseconds, microseconds)
        }
        else if (milliseconds == 0L) {
          "${seconds}s"
        }
        else {
          String.format("%ds%03dms", seconds, milliseconds)
        }
      }
      else if (milliseconds > 0) {
        if (microseconds == 0L) {
          "${milliseconds}ms"
        }
        else {
          String.format("%d.%03dms", milliseconds, microseconds)
        }
      }
      else if (microseconds > 0) {
        // Nanoseconds appear only when the value is under one millisecond. For example, 1,500 ns
        // gives "1.500us".
        val nanoseconds = absoluteNanos % 1000
        if (nanoseconds == 0L) {
          "${microseconds}us"
        }
        else {
          String.format("%d.%03dus", microseconds, nanoseconds)
        }
      }
      else {
        "${absoluteNanos}ns"
      }
    }

    fun timeToString(timeNanoseconds: Double): String {
      // Values below 1, including negatives, keep one decimal place. Larger values are truncated
      // to whole nanoseconds.
      if (timeNanoseconds < 1.0) {
        return String.format("%.1fns", timeNanoseconds)
      } else {
        return timeToString(timeNanoseconds.toLong(),false)
      }
    }

    /**
     * The step chooses the unit. Both values are divided by 1000 while the step exceeds 1000,
     * stopping at seconds. For example, time 2,500,000 with step 100,000 gives "2,500us", using
     * the default locale's grouping separator.
     */
    fun timeToString(timeNanoseconds: Long, stepNanoseconds: Long): String {
      val units = arrayOf("s", "ms", "us", "ns")
      var timeVal = timeNanoseconds
      var stepVal = stepNanoseconds
      var unitIndex = units.size - 1
      while (unitIndex > 0 && stepVal > 1000) {
        timeVal /= 1000
        stepVal /= 1000
        unitIndex--
      }
      return String.format("%,d%s", timeVal, units[unitIndex])
    }
  }

  val durationNs = endNs - startNs
  val durationMs: Double
    get() = durationNs / 1e6
  val isEmpty = endNs == startNs

  fun contains(other: TimeSpan) = startNs <= other.startNs && endNs >= other.endNs

  /**
   * Both ends are inclusive.
   */
  operator fun contains(time: Long) = time in startNs..endNs

  /**
   * Align the span to page boundaries, either increasing or decreasing duration.
   */
  fun align(pageNs: Long) = TimeSpan(
    pageNs * (startNs / pageNs),
    pageNs * ((endNs + pageNs - 1) / pageNs))

  fun translate(deltaNs: Long) = TimeSpan(startNs + deltaNs, endNs + deltaNs)

  /**
   * Both endpoints are clamped into bounds. If they collapse to one point, ZERO is returned rather
   * than an empty span at that point. For example, 0..50 within 100..200 yields ZERO.
   */
  fun boundedBy(bounds: TimeSpan): TimeSpan {
    val boundedStartNs = max(min(startNs, bounds.endNs), bounds.startNs)
    val boundedEndNs = min(max(endNs, bounds.startNs), bounds.endNs)
    return if (boundedStartNs == boundedEndNs) TimeSpan.ZERO else TimeSpan(boundedStartNs, boundedEndNs)
  }

  fun moveTo(newStartNs: Long): TimeSpan {
    return TimeSpan(newStartNs, newStartNs + durationNs)
  }

  /**
   * Bound the span by the given bounds, preserving duration as much as possible by sliding within
   * the bounds.
   *
   * @param bounds The time range this span is allowed in.
   */
  fun boundedByPreservingDuration(bounds: TimeSpan): TimeSpan {
    // Only one side is checked. With bounds 100..300, span 50..150 becomes 100..200 and span
    // 250..350 becomes 200..300. A span wider than bounds is cut to the bounds themselves.
    return when {
      (startNs < bounds.startNs) -> TimeSpan(bounds.startNs, min(bounds.endNs, bounds.startNs + durationNs))
      (endNs > bounds.endNs) -> TimeSpan(max(bounds.startNs, bounds.endNs - durationNs), bounds.endNs)
      else -> this
    }
  }
}
