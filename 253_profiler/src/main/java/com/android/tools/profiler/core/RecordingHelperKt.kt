@file:JvmName("RecordingHelperKt")

package com.android.tools.profiler.core

/**
 * Starts a trace and suspends until it finishes; it never calls stop, retrieveTrace or cleanup.
 */
suspend fun RecordingHelper.captureTrace() {
  startTrace()
  awaitTrace()
}
