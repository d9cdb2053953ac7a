// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency.AsyncPromise, on a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class AsyncPromise<T> private constructor(private val future: CompletableFuture<T>) : Promise<T> {
  constructor() : this(CompletableFuture())

  fun setResult(result: T) {
    future.complete(result)
  }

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
