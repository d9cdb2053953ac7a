package com.android.tools.asfp.sync

/**
 * The [result] of a dependency build attempt and the [timeMillis] it took.
 */
data class DependencyOutcome(val result: Result, val timeMillis: Long) {

  /**
   * Stored by name; renaming a constant makes stored entries with the old name unreadable.
   */
  enum class Result {
    BUILT,
    FAILED,
    CANCELLED,
  }
}
