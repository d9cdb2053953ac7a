package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack

/** A slice panel whose rows, one per slice depth, all have the height [sliceHeight]. */
interface FixedSliceHeightPanel<T : SliceTrack<*>> : SlicePanel<T> {
  val sliceHeight: Double

  override fun getDepthVerticalBounds(depth: Int): VerticalBounds = VerticalBounds(depth * sliceHeight, sliceHeight)

  override fun depthFromY(y: Double): Int = (y / sliceHeight).toInt()
}
