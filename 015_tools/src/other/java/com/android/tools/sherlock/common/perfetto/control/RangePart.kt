package com.android.tools.sherlock.common.perfetto.control

/** A type of range in Perfetto. */
enum class RangePart(internal val description: String) {
  /**
   * Each description is internal, so only this module can read it.
   */
  TIME_RANGE("The time range"),

  HIGHLIGHT("The highlight range"),

  AREA("The area"),
}
