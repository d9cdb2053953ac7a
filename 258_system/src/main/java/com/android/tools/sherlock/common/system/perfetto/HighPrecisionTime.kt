package com.android.tools.sherlock.common.system.perfetto

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.floor
import kotlin.math.max
import org.jetbrains.annotations.VisibleForTesting

/**
 * Represents a timestamp with high precision, using a long for the integral part
 * (nanoseconds) and a fractional double for sub-nanosecond precision.
 */
@StabilityInferred(parameters = 1)
class HighPrecisionTime(integral: Long, fractional: Double = 0.0) : Comparable<HighPrecisionTime> {
  val integral: Long
  val fractional: Double

  /**
   * Keeps fractional in [0, 1). For example, (10, 2.5) becomes (12, 0.5), and (10, -0.25) becomes
   * (9, 0.75).
   */
  init {
    // Normalize fractional part.
    val floorFractional = floor(fractional).toLong()
    var normIntegral = integral + floorFractional
    // max stops a tiny negative rounding error from leaving fractional below zero.
    var normFractional = max(0.0, fractional - floorFractional)

    // Floating point math can be imprecise, ensure we don't end up with 1.0.
    if (normFractional >= 1.0) {
      normIntegral += 1
      normFractional = 0.0
    }

    this.integral = normIntegral
    this.fractional = normFractional
  }

  fun add(nanos: Double): HighPrecisionTime {
    return HighPrecisionTime(integral, fractional + nanos)
  }
  fun sub(nanos: Double): HighPrecisionTime {
    return HighPrecisionTime(integral, fractional - nanos)
  }

  /** Subtracts two times, returning the difference as a double representing nanoseconds. */
  @VisibleForTesting
  fun sub(other: HighPrecisionTime): Double {
    // The integral difference is turned into a Double, so very large gaps lose sub-nanosecond
    // detail.
    return (integral - other.integral) + (fractional - other.fractional)
  }

  /**
   * Ordering by integral first is only correct because init keeps fractional in [0, 1).
   */
  override fun compareTo(other: HighPrecisionTime): Int {
    val intCmp = integral.compareTo(other.integral)
    if (intCmp != 0) return intCmp
    return fractional.compareTo(other.fractional)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is HighPrecisionTime) return false

    return integral == other.integral && fractional == other.fractional
  }

  override fun hashCode(): Int {
    var result = integral.hashCode()
    result = 31 * result + fractional.hashCode()
    return result
  }

  override fun toString(): String {
    return "HighPrecisionTime(integral=$integral, fractional=$fractional)"
  }
}
