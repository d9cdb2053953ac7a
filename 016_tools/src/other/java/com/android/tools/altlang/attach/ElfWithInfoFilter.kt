/*
 * Predicate true only for MemoryRegionModel.MemoryRegionStatus.ElfWithInfo instances.
 */
package com.android.tools.altlang.attach

internal object ElfWithInfoFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is MemoryRegionModel.MemoryRegionStatus.ElfWithInfo
}
