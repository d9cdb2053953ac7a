/*
 * Holds query text with blob attachments; the timestamp defaults to milliseconds at creation.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.util.Blob

data class StageQueryRequest(
  val query: String,
  val attachments: List<Blob> = emptyList(),
  val timestamp: Long = System.currentTimeMillis(),
)
