/*
 * Holds one item's id, nanosecond start and duration, and nullable name and utid.
 */
package com.android.tools.sherlock.common.perfetto.control

data class SelectedItem(
  val id: Long,
  val startNs: Long,
  val durationNs: Long,
  val name: String?,
  val utid: Long?,
)
