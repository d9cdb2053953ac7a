// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency.Promise.
package org.jetbrains.concurrency

interface Promise<out T> {
  fun <R> then(done: (T) -> R): Promise<R>

  fun onSuccess(handler: (T) -> Unit): Promise<T>

  fun onError(handler: (Throwable) -> Unit): Promise<T>

  /** Waits for the result; throws the error the promise failed with. */
  fun blockingGet(timeoutMillis: Int): T?
}
