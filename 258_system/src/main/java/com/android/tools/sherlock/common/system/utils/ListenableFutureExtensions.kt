package com.android.tools.sherlock.common.system.utils

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * Contains helpers methods to describe tasks in sequences.
 */
object ListenableFutureExtensions {
  /**
   * Listens to the resulting [ListenableFuture] and passes a [Result] to the
   * provided [callback].
   * The [callback] is scheduled on the [Scheduler.EXECUTOR].
   */
  fun <V> ListenableFuture<V>.listen(callback: Callback<V>) {
    // The listener runs once the future is done, whether it succeeded, failed or was cancelled.
    // The callback gets a Result rather than a value, so a failure surfaces only when the callback
    // calls get().
    addListener({  callback.onFinish(Result(this)) }, Scheduler.EXECUTOR)
  }

  class Result<V>(private val future: ListenableFuture<V>) {

    /**
     * Retrieves the result via [Uninterruptibles.getUninterruptibly].
     */
    @Throws(ExecutionException::class, CancellationException::class)
    fun get(): V {
      // The future is already done when a Result reaches a callback, so this returns at once.
      // Failure comes out as ExecutionException and cancellation as CancellationException.
      return Uninterruptibles.getUninterruptibly(future)
    }
  }

  interface Callback<V> {

    /**
     * Called with the [result] once the future has finished: by default, passes the value to
     * [onSuccess], or the error to [onFailure].
     */
    fun onFinish(result: Result<V>) {
      val value =
        try {
          result.get()
        } catch (e: ExecutionException) {
          onFailure(e.cause ?: e)
          return
        } catch (e: CancellationException) {
          onFailure(e)
          return
        }
      onSuccess(value)
    }

    fun onSuccess(result: V) {}

    fun onFailure(t: Throwable) {}
  }
}
