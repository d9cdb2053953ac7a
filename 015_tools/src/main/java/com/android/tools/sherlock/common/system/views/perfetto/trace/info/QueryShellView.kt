package com.android.tools.sherlock.common.system.views.perfetto.trace.info

/** The view of the SQL query shell: it shows each state its [QueryShellPresenter] moves to. */
interface QueryShellView {
  /** Called on the UI executor, in the order of the transitions. */
  fun onStateChanged(state: QueryShellPresenter.State)
}
