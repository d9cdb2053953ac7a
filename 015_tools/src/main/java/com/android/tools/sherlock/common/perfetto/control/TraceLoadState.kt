/*
 * Lists a trace's load stages from NOT_STARTED through UI_RENDERED, plus FAILED.
 */
package com.android.tools.sherlock.common.perfetto.control

enum class TraceLoadState {
  NOT_STARTED,
  LOADING,
  DATA_LOADED,
  UI_RENDERED,
  FAILED,
}
