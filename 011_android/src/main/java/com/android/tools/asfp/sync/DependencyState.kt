package com.android.tools.asfp.sync

/**
 * Readiness of an IDE module with respect to its built dependency artifacts.
 */
enum class DependencyState {
  MISSING,
  BUILDING,
  FAILED,
  CANCELLED,
  FILES_MISSING,
  GRAPH_CHANGED,
  PROCESSORS_MISSING,
  READY,
}
