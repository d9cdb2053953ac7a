package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

/** A named group of allocations with its byte total and magnitude, without a share. */
internal data class UnsharedCategoryGroup(
  val name: String,
  val bytes: Long,
  val magnitude: Long,
  val entries: List<AllocationEntry>,
)
