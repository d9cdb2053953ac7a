package com.android.studio.ml.aida

import java.time.Clock
import java.time.Duration

/** Lets at most [permitsPerHour] acquisitions through in any sliding hour. */
class HourlyRateLimiter(private val permitsPerHour: Int, private val clock: Clock = Clock.systemUTC()) {
  private val granted = ArrayDeque<Long>()

  /** Takes a permit if one is free in the last hour; false when the limit is reached. */
  @Synchronized
  fun acquire(): Boolean {
    val now = clock.millis()
    while (granted.isNotEmpty() && granted.first() <= now - HOUR_MILLIS) granted.removeFirst()
    if (granted.size >= permitsPerHour) return false
    granted.addLast(now)
    return true
  }

  private companion object {
    val HOUR_MILLIS = Duration.ofHours(1).toMillis()
  }
}
