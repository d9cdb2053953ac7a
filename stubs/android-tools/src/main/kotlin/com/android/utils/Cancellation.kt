// Stand-in for the Android tools' com.android.utils cancellation helpers.
package com.android.utils

import kotlin.coroutines.cancellation.CancellationException

/** Rethrows [e] when it is a cancellation, so that it is not handled as an error. */
fun throwIfCancellation(e: Throwable) {
  if (e is CancellationException) throw e
}

/** Rethrows this when it is a cancellation. */
@JvmName("rethrowIfCancellation")
fun Throwable.throwIfCancellation() = throwIfCancellation(this)
