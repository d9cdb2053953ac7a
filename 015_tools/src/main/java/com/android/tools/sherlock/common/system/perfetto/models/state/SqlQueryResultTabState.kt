package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** A tab showing the [result] of the SQL [query] run from the trace's omnibox, known by [id]. */
data class SqlQueryResultTabState(
  val id: String,
  val title: String,
  val query: String = "",
  val result: QueryEngine.Result = QueryEngine.Result.EMPTY,
)
