// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency.AsyncPromise, on a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

open class AsyncPromise<T> private constructor(private val future: CompletableFuture<T>) : Promise<T> {
  constructor() : this(CompletableFuture())

  fun setResult(result: T?) {
    @Suppress("UNCHECKED_CAST")
    future.complete(result as T)
  }

  /** Whether the promise has a result or an error. */
  val isDone: Boolean
    get() = future.isDone

  /** Calls [handler] once the promise is settled, with its result (null on an error). */
  fun onProcessed(handler: (T?) -> Unit): Promise<T> = apply { future.whenComplete { result, _ -> handler(result) } }

  /** Whether a failure of this promise is logged (one that reaches its caller is not). */
  protected open fun shouldLogErrors(): Boolean = true

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  override fun <R> then(done: (T) -> R): Promise<R> = AsyncPromise(future.thenApply(done))

  override fun onSuccess(handler: (T) -> Unit): Promise<T> = apply { future.thenAccept(handler) }

  override fun onError(handler: (Throwable) -> Unit): Promise<T> = apply { future.exceptionally { handler(it.cause ?: it); null } }

  override fun blockingGet(timeoutMillis: Int): T? =
    try {
      future.get(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
}
