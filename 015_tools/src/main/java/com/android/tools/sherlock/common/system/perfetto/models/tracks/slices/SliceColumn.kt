package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

/** A column of a slice query: its name and its position in the query's rows. */
interface SliceColumn {
  val colName: String
  val columnIndex: Int
}
