package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

/**
 * The items that are currently selected.
 */
data class SelectedItems(
  val kind: String,
  val table: String?,
  val count: Int,
  val timeRange: TimeSpan?,
  val items: List<SelectedItem>,
  val idColumn: String = "id",
)
