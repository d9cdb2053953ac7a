package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.views.perfetto.trace.info.QueryShellPresenter

/** The SQL queries run in the query shell, newest first, as the shell's presenter keeps them. */
object PerfettoSqlHistory {
  fun load(): List<String> = QueryShellPresenter.loadHistory()

  fun save(query: String) = QueryShellPresenter.saveToHistory(query)

  fun remove(query: String) = QueryShellPresenter.removeFromHistory(query)
}
