package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

/** A batch of changes to apply to the trace view. */
data class TraceViewChange(
  // All fields are optional — leave a field null/empty to leave that part of the view unchanged.
  /** Sets the trace view's visible time range. */
  val timeRange: TimeSpan? = null,
  /** Track event slice IDs to select. */
  val selectSliceIds: List<Long> = emptyList(),
  /** Track selectors to pin. */
  val pinTracks: List<TrackSelector> = emptyList(),
  /** Track selectors to unpin. */
  val unpinTracks: List<TrackSelector> = emptyList(),
  /** Sets the highlighted range. */
  val highlightRange: TimeSpan? = null,
  /** Area to select. */
  val selectArea: AreaSelection? = null,
  val addBookmarks: List<Long> = emptyList(),
  val removeBookmarks: List<Long> = emptyList(),
)
