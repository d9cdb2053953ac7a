/*
 * Comparing p2's flag before p1's reverses false-before-true, so regions whose pathname contains
 * ".so" sort first.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.MemoryRegion

class SoPathComparator : Comparator<MemoryRegion> {
  override fun compare(p1: MemoryRegion, p2: MemoryRegion): Int {
    return compareValues(
      p2.pathname.endsWith(".so") || p2.pathname.contains(".so"),
      p1.pathname.endsWith(".so") || p1.pathname.contains(".so")
    )
  }
}
