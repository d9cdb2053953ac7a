/*
 * Puts regions ending in .so first, because swapping a and b makes true sort before false.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion

class SharedObjectsFirstComparator : Comparator<MemoryRegion> {
    override fun compare(a: MemoryRegion, b: MemoryRegion) =
        compareValues(b.pathname.endsWith(".so"), a.pathname.endsWith(".so"))
}
