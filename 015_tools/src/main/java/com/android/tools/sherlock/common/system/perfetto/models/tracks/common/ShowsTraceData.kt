/*
 * Implemented by tracks that expose the trace data they display.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

interface ShowsTraceData {
  val traceData: TrackTraceData
}
