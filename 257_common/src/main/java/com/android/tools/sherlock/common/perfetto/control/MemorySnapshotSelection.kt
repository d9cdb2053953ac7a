/*
 * Pairs a memory snapshot time span with an optional upid, null by default.
 */
package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

data class MemorySnapshotSelection(
  val range: TimeSpan,
  val upid: Long? = null,
)
