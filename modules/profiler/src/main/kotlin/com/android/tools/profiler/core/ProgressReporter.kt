package com.android.tools.profiler.core

/** Shows a recording's progress messages to the user. */
fun interface ProgressReporter {
  fun report(message: String)
}
