package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack

/**
 * A panel that shows the slices of a [SliceTrack] in rows by depth.
 */
interface SlicePanel<T : SliceTrack<*>> : ShowsTraceData {
  val sliceTrack: T

  /**
   * By default the trace data is read from sliceTrack, so it follows whatever track the panel
   * shows.
   */
  override val traceData: TrackTraceData
    get() = sliceTrack.traceData

  /**
   * Rows start at zero unless an implementation overrides this.
   */
  val flowableSliceRowOffset: Int
    get() = 0

  /**
   * Returns the vertical bounds of the given depth.
   */
  fun getDepthVerticalBounds(depth: Int): VerticalBounds

  /**
   * Given a y coordinate, return the depth that coordinate passes through.
   */
  fun depthFromY(y: Double): Int

  val preferredHeight: Double
}
