package com.android.studio.ml.aida

/** Hourly request limits of the AIDA back end, by kind of request. */
data class RateLimits(val completionsPerHour: Int, val conversationsPerHour: Int, val generationsPerHour: Int)

/** The limits from the current flags. */
val rateLimits: RateLimits
  get() = getRateLimits()
