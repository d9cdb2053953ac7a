package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemoryAllocations
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemoryAllocations.Allocation
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.VulkanMemoryAllocations.DebugNameKey
import org.jetbrains.annotations.VisibleForTesting
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Share, in whole percent, of [size] within [totalSize]. Negative sizes use their magnitude; a
 * zero [totalSize] gives 0.
 */
@VisibleForTesting
internal fun sharePercent(size: Long, totalSize: Long): Int =
  if (totalSize == 0L) 0 else ((abs(size) * 100.0) / totalSize).roundToInt()

/**
 * Group memory allocations into categories by their formatted memory type (see
 * [VulkanMemoryAllocations.formatUsageCounterName]), listing every allocation in each with its
 * share. [debugNames] maps an allocation's [VulkanMemoryAllocations.DebugNameKey] (built from the
 * allocation's own `objectType` and `objectHandle`) to a debug name; an absent key, or a key mapped
 * to the empty string, leaves the entry unnamed.
 *
 * Allocations carry a signed size: positive is an allocation, negative a deallocation. Each
 * category's bytes are the signed sum, while every share is taken on magnitudes — both when each
 * allocation's share is taken among its own category's allocations and when each category's share
 * is taken among all categories.
 *
 * Each category's [Allocation]s are sorted by magnitude descending, and the categories themselves
 * by magnitude descending.
 */
fun groupAllocations(
  allocations: List<Allocation>,
  debugNames: Map<DebugNameKey, String> = emptyMap(),
): List<CategoryGroup> {
  // Sorting is stable, so ties keep first-appearance order.
  val unsharedGroups = allocations.groupBy { VulkanMemoryAllocations.formatUsageCounterName(it.memoryType) }.map { (category, items) ->
    val bytes = items.sumOf { it.size }
    // Summing magnitudes rather than signed sizes keeps every share between 0 and 100 even when
    // allocations and deallocations cancel. For example, +300 and -100 give bytes 200 but
    // magnitude 400, so the shares are 75 and 25.
    val magnitude = items.sumOf { abs(it.size) }
    val entries =
      items.sortedByDescending { abs(it.size) }.map { allocation ->
        AllocationEntry(
          allocation,
          debugNames[DebugNameKey(allocation.objectType, allocation.objectHandle)]?.takeIf { it.isNotEmpty() },
          sharePercent(allocation.size, magnitude),
        )
      }
    // The category's share is left out here because it needs every category's magnitude first.
    UnsharedCategoryGroup(category, bytes, magnitude, entries)
  }.sortedByDescending { it.magnitude }

  // Shares are rounded separately and need not total 100; three equal categories get 33 each.
  val categoriesMagnitude = unsharedGroups.sumOf { it.magnitude }
  return unsharedGroups.map { group ->
    CategoryGroup(
      group.name,
      group.bytes,
      group.magnitude,
      sharePercent(group.magnitude, categoriesMagnitude),
      group.entries,
    )
  }
}
