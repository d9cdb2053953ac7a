package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

/** A named group of allocations with its byte total, magnitude and share. */
data class CategoryGroup(
  val name: String,
  val bytes: Long,
  val magnitude: Long,
  val share: Int,
  val entries: List<AllocationEntry>,
)
