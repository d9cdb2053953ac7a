package com.android.tools.asfp.util

/**
 * Describes an edit record, linked to the record before it.
 */
internal data class Record(
  val prior: Record?,
  val count: Int,
  val type: EditType,
  val fromIndex: Int,
  val toIndex: Int,
)
