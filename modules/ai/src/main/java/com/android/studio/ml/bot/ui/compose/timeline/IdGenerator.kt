package com.android.studio.ml.bot.ui.compose.timeline

import java.util.concurrent.atomic.AtomicInteger

/** Hands out ids that no earlier call in this run got (the timeline's instance ids). */
object IdGenerator {
  private val next = AtomicInteger()

  fun generateId(): Int = next.incrementAndGet()
}
