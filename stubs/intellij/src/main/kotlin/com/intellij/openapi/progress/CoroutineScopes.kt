// Stand-in for the IntelliJ Platform's coroutine bridges of com.intellij.openapi.progress.
package com.intellij.openapi.progress

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

private val applicationScope = CoroutineScope(SupervisorJob())

/** Runs [action] in a coroutine, blocking the calling thread until it ends. */
/** Runs [action] to its end, blocking this thread. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = action)

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = action)

/** The scope of the code running now, here the application's. */
fun currentThreadCoroutineScope(): CoroutineScope = applicationScope

/** Runs [action] with a progress indicator that is cancelled when this coroutine is. */
suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T {
  val job = coroutineContext[Job]
  val indicator = object : ProgressIndicator {
    @Volatile private var cancelled = false
    override var text: String? = null
    override var text2: String? = null
    override var fraction: Double = 0.0
    override val isCanceled: Boolean
      get() = cancelled || job?.isActive == false

    override fun cancel() {
      cancelled = true
    }
  }
  return action(indicator)
}
