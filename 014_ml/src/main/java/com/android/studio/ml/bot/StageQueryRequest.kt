package com.android.studio.ml.bot

/**
 * timestamp defaults to wall-clock milliseconds at construction.
 */
internal data class StageQueryRequest(
  val query: String,
  val timestamp: Long = System.currentTimeMillis(),
)
