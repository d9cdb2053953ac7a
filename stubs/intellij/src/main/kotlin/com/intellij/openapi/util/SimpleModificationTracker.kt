// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.SimpleModificationTracker: a modification count that
// its owner increments.
package com.intellij.openapi.util

import java.util.concurrent.atomic.AtomicLong

open class SimpleModificationTracker : ModificationTracker {
  private val count = AtomicLong()

  override val modificationCount: Long
    get() = count.get()

  fun incModificationCount() {
    count.incrementAndGet()
  }
}
