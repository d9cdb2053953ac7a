// Stand-in for the IDE's com.android.tools.idea.model.MergedManifestModificationTracker: counts the changes of a
// module's merged manifest.
package com.android.tools.idea.model

import com.intellij.openapi.module.Module
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MergedManifestModificationTracker private constructor(private val count: AtomicLong) {
  val modificationCount: Long get() = count.get()

  fun manifestChanged() {
    count.incrementAndGet()
  }

  companion object {
    private val counts = ConcurrentHashMap<Module, AtomicLong>()

    /**
     * Each call makes a new tracker over the module's shared count, unlike the IDE, which gives
     * the module's one service.
     */
    @JvmStatic fun getInstance(module: Module): MergedManifestModificationTracker =
      MergedManifestModificationTracker(counts.computeIfAbsent(module) { AtomicLong() })
  }
}
