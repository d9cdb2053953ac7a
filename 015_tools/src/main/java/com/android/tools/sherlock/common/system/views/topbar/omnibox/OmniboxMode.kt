package com.android.tools.sherlock.common.system.views.topbar.omnibox

/** What the trace's omnibox (the search bar) takes: a slice search, or SQL to run. */
object OmniboxMode {
  enum class Type(val placeholder: String) {
    SEARCH("Search slices (Enter: next, Shift+Enter: previous)"),
    SQL("Run SQL on the trace (Enter)"),
  }
}
