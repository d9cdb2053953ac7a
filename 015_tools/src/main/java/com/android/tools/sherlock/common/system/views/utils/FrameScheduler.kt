package com.android.tools.sherlock.common.system.views.utils

import kotlin.time.Duration

/** A scheduled task that can be called off. */
fun interface Cancellable {
  fun cancel()
}

/** Paces animation frames: runs [tick] about every [interval] for as long as it returns true. */
fun interface FrameScheduler {
  fun schedule(interval: Duration, tick: () -> Boolean): Cancellable
}
