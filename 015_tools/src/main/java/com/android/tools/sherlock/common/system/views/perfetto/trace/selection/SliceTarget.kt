package com.android.tools.sherlock.common.system.views.perfetto.trace.selection

/** A slice to select or navigate to: a slice of a track, or a CPU scheduling slice. */
sealed interface SliceTarget {
  val id: Long

  /** A row of the `slice` table. */
  data class TrackSlice(override val id: Long) : SliceTarget

  /** A row of the `sched` table. */
  data class CpuSchedSlice(override val id: Long) : SliceTarget
}
