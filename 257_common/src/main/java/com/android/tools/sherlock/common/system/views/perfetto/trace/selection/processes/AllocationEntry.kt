package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemoryAllocations

/** An allocation with an optional debug name and its share. */
data class AllocationEntry(
  val allocation: VulkanMemoryAllocations.Allocation,
  val debugName: String? = null,
  val share: Int = 0,
)
