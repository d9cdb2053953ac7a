/*
 * Describes an open viewer by its id, path, default-target flag, tab placement and load state.
 */
package com.android.tools.sherlock.common.perfetto.control

data class OpenViewerInfo(
  val viewerId: String,
  val path: String,
  val isDefaultTarget: Boolean,
  val tabPlacement: TabPlacement,
  val traceLoadState: TraceLoadState,
)
