/*
 * Holds one flow end's slice, track, timestamps and depth, with optional thread and process names.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

data class FlowEndpoint(
  val sliceId: Long,
  val trackId: Long,
  val sliceName: String,
  val sliceStartTs: Long,
  val sliceEndTs: Long,
  val depth: Int,
  val threadName: String?,
  val processName: String?
)
