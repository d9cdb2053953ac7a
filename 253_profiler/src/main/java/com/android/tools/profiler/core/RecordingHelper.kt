package com.android.tools.profiler.core

import java.io.File

/**
 * An interface for controlling a recording helper on the device.
 */
interface RecordingHelper {
  /**
   * Prepares the device for recording.
   */
  suspend fun setUpDevice()

  /**
   * Starts the target activity.
   */
  suspend fun startActivity()

  /**
   * Waits until the target activity is launched before recording.
   */
  suspend fun awaitLaunch() {
    // Do nothing by default
  }

  /**
   * Starts recording a trace.
   */
  suspend fun startTrace()

  /**
   * Waits for a trace recording to finish.
   */
  suspend fun awaitTrace()

  /**
   * Stops the recording.
   */
  suspend fun stop()

  /**
   * Copies the trace from the device into the given directory.
   *
   * Returns the file the trace was copied to.
   */
  suspend fun retrieveTrace(localOutputDir: File): File

  /**
   * Cleans up after the recording.
   */
  suspend fun cleanup()
}

/**
 * Starts a trace and suspends until it finishes; it never calls stop, retrieveTrace or cleanup.
 */
suspend fun RecordingHelper.captureTrace() {
  startTrace()
  awaitTrace()
}
