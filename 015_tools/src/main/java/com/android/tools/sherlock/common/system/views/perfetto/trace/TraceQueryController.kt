package com.android.tools.sherlock.common.system.views.perfetto.trace

/** Runs what is typed in the trace's search bar and walks its results. */
interface TraceQueryController {
  fun applyQuery(query: String, isRegex: Boolean)

  /** Shows the next (or previous) result. */
  fun navigate(isNext: Boolean)

  fun clear()
}
