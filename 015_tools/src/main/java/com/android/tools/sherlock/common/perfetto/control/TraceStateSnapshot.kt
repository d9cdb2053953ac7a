package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

/**
 * A point-in-time snapshot of what a loaded trace's UI shows: visible time range, trace bounds,
 * selections, highlighted range, pinned tracks, bookmarks, and trace metadata.
 */
data class TraceStateSnapshot(
  /** The visible time range. */
  val viewport: TimeSpan,
  /** Time range considered covered by the trace. */
  val traceBounds: TimeSpan,
  /** The currently selected items. */
  val selection: List<SelectedItems>,
  /** The currently selected area, if any. */
  val selectedArea: SelectedArea? = null,
  /** The currently highlighted time range, if any. */
  val highlightRange: TimeSpan? = null,
  /** Currently pinned tracks. */
  val pinnedTracks: List<TrackInfo>,
  /** Currently saved bookmarks (timestamps). */
  val bookmarks: List<Long>,
  /** Number of processes in the trace. */
  val processCount: Int,
  /** Number of threads in the trace. */
  val threadCount: Int,
  /** Number of tracks in the trace. */
  val trackCount: Int,
  /** All metadata of the current trace. */
  val metadata: Map<String, String>,
)
