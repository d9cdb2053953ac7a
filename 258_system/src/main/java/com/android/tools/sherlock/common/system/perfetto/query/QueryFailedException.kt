package com.android.tools.sherlock.common.system.perfetto.query

/** The trace processor rejected a query; [error] is its message. */
class QueryFailedException(val error: String, val sql: String = "") : Exception(error)
