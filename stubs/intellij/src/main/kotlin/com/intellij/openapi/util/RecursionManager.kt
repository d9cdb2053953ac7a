// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.RecursionManager: stops a computation from
// re-entering itself for the same key on one thread.
package com.intellij.openapi.util

object RecursionManager {
  private val inProgress = ThreadLocal.withInitial { mutableSetOf<Any>() }

  /** Runs [computation] unless it already runs for [key] on this thread; then null. */
  @JvmStatic
  fun <T> doPreventingRecursion(key: Any, memoize: Boolean, computation: () -> T): T? {
    val keys = inProgress.get()
    if (!keys.add(key)) return null
    return try {
      computation()
    } finally {
      keys.remove(key)
    }
  }
}
