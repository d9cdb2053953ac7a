@file:JvmName("AidaModelProviderKt")

package com.android.studio.ml.aida

import com.android.studio.ml.bot.StudioBotFlags
import kotlin.time.Duration.Companion.seconds

/**
 * Default deadline for stream data from Aida.
 */
val CHAT_STREAM_DEADLINE = 100.seconds

/**
 * Default deadline for generate data from Aida.
 */
val GENERATE_DEADLINE = 60.seconds

/**
 * Default deadline for report event data to Aida.
 */
val REPORT_EVENT_DEADLINE = 10.seconds

/** Returns the rate limits from the flag values. */
fun getRateLimits(): RateLimits {
  // Flags are read on every call. Argument order must match RateLimits: completions,
  // conversations, generations.
  return RateLimits(
    StudioBotFlags.instance.completionsPerHour(),
    StudioBotFlags.instance.conversationsPerHour(),
    StudioBotFlags.instance.generationsPerHour()
  )
}
