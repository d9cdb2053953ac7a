// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency.Promises: promises already settled.
package org.jetbrains.concurrency

object Promises {
  /** A promise already resolved with [result]. */
  @JvmStatic
  fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().apply { setResult(result) }

  /** A promise already resolved with null. */
  @JvmStatic
  fun <T> resolvedPromise(): Promise<T?> = resolvedPromise(null)
}
