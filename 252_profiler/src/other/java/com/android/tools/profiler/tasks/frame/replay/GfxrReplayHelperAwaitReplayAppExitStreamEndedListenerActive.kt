package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.utils.LogcatListener

/** Reports whether the LogCat listener job has not been cancelled. */
private suspend fun isListenerActive(logcat: LogcatListener): Boolean {
  // Only isCancelled is checked, so a normally completed job still counts as active.
  return logcat.listenerJob.isCancelled.not()
}
