package com.android.tools.sherlock.common.system.views.utils

import javax.swing.Timer
import kotlin.time.Duration

/** Runs the ticks on the Swing event thread, from a timer firing every interval. */
class DefaultFrameScheduler : FrameScheduler {
  override fun schedule(interval: Duration, tick: () -> Boolean): Cancellable {
    val timer = Timer(interval.inWholeMilliseconds.toInt().coerceAtLeast(1), null)
    timer.addActionListener { if (!tick()) timer.stop() }
    timer.initialDelay = 0
    timer.start()
    return Cancellable { timer.stop() }
  }
}
