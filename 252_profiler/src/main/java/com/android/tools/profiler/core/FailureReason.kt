/*
 * Enumerates the reasons a recording fails or stops, as carried by RecordingException.
 */
package com.android.tools.profiler.core

/**
 * Identifiers for recording failure/stop reasons.
 */
enum class FailureReason {
  UNKNOWN,
  CANCELLATION,
  DEVICE_DISCONNECTED,
  NO_RESULT_FOUND,
  GFXR_START_NOT_DETECTED,
  NON_DEBUGGABLE_PROCESS,
  NON_PROFILEABLE_PROCESS,
  TARGET_PROCESS_CRASHED,
  PACKAGE_NOT_FOUND,
  /**
   * Used when a user build shows no running target process.
   */
  PACKAGE_NOT_RUNNING,
  HEAP_DUMP_FAILED,
}
