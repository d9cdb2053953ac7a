// Stand-in for the IntelliJ Platform's com.intellij.ide.ActivityTracker: counts activity, after which actions update.
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

class ActivityTracker private constructor() {
  private val counter = AtomicInteger()

  val count: Int
    get() = counter.get()

  fun inc() {
    counter.incrementAndGet()
  }

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic fun getInstance(): ActivityTracker = instance
  }
}
