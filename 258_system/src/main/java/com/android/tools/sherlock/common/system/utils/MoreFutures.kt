package com.android.tools.sherlock.common.system.utils

import com.google.common.base.Function
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Contains helpers methods to describe chained [ListenableFuture]s.
 * All chained tasks are scheduled on the [Scheduler.EXECUTOR].
 */
object MoreFutures {
  /**
   * Transforms the resulting [ListenableFuture] with the provided [function].
   * The [function] is scheduled on [Scheduler.EXECUTOR].
   */
  fun <I, O> transform(
    input: ListenableFuture<I>, function: Function<in I, out O>
  ): ListenableFuture<O> {
    // The function runs on the shared executor, not on the thread that completed the input. If it
    // throws, the returned future fails.
    return Futures.transform(input, function, Scheduler.EXECUTOR)
  }

  /**
   * Transforms the resulting [ListenableFuture] with the provided [function].
   * The [function] is scheduled on [Scheduler.EXECUTOR].
   */
  fun <I, O> transformAsync(
    input: ListenableFuture<I>, function: AsyncFunction<in I, out O>
  ): ListenableFuture<O> {
    // The function returns a future, and the result completes only when that inner future
    // completes.
    return Futures.transformAsync(input, function, Scheduler.EXECUTOR)
  }

  /** [transform] called on the input future. */
  fun <I, O> ListenableFuture<I>.transform(function: (I) -> O): ListenableFuture<O> = transform(this, Function { function(it) })

  /** [transformAsync] called on the input future. */
  fun <I, O> ListenableFuture<I>.transformAsync(function: (I) -> ListenableFuture<O>): ListenableFuture<O> =
    transformAsync(this, AsyncFunction { function(it) })
}
