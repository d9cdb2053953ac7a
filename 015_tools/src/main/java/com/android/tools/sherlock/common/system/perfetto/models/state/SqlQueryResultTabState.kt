package com.android.tools.sherlock.common.system.perfetto.models.state

/** A tab showing the result of a SQL query, known by [id]. */
data class SqlQueryResultTabState(val id: String, val title: String)
