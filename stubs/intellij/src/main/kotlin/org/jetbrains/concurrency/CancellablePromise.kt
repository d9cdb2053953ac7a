// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency.CancellablePromise: a promise its maker can cancel.
package org.jetbrains.concurrency

interface CancellablePromise<T> : Promise<T> {
  fun cancel()
}
