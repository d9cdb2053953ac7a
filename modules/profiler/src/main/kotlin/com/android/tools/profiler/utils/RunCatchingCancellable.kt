/*
 * Wraps a block's value or exception in a Result, rethrowing cancellation so a cancelled coroutine
 * still stops.
 */
package com.android.tools.profiler.utils

import java.util.concurrent.CancellationException

/** runCatching that lets cancellation through. */
inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
  try {
    Result.success(block())
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Result.failure(e)
  }
