package com.android.tools.sherlock.common.system.views.utils

/** A closed interval of values, e.g. the y-axis span of a counter track. */
data class Range(val min: Double, val max: Double) {
  /** The span between [min] and [max]. */
  fun range(): Double = max - min

  fun contains(value: Double): Boolean = value in min..max
}
