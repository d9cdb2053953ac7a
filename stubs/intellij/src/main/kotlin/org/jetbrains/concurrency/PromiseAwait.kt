// Stand-in for the IntelliJ Platform's org.jetbrains.concurrency await (coroutines.kt): suspends until a promise settles.
package org.jetbrains.concurrency

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Promise<T>.await(): T = suspendCancellableCoroutine { continuation ->
  onSuccess { continuation.resume(it) }
  onError { continuation.resumeWithException(it) }
}
