// Stand-in for the IDE's com.android.tools.idea.concurrency future helpers (FutureUtils.kt), on guava's futures.
package com.android.tools.idea.concurrency

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

object FutureUtils {
  @JvmStatic
  fun <I, O> transform(future: ListenableFuture<I>, executor: Executor, function: (I) -> O): ListenableFuture<O> =
    Futures.transform(future, { function(it) }, executor)
}

fun <I, O> ListenableFuture<I>.transform(executor: Executor, function: (I) -> O): ListenableFuture<O> =
  FutureUtils.transform(this, executor, function)

fun <V> ListenableFuture<V>.addCallback(executor: Executor, success: (V?) -> Unit, failure: (Throwable) -> Unit) =
  Futures.addCallback(this, object : FutureCallback<V> {
    override fun onSuccess(result: V) = success(result)

    override fun onFailure(t: Throwable) = failure(t)
  }, executor)
