/*
 * Gives each project a coroutine scope backed by the shared application thread pool; the scope and
 * all of its child coroutines are cancelled when the project service is disposed.
 */
package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

@Service(Service.Level.PROJECT)
private class ProjectCoroutineScope : Disposable, CoroutineScope {

  private val dispatcher = AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()

  /**
   * A supervisor job lets child coroutines fail independently, and the name helps identify them in
   * coroutine debugging output.
   */
  override val coroutineContext: CoroutineContext =
    SupervisorJob() + CoroutineName("SML") + dispatcher

  override fun dispose() {
    cancel("Disposing ${this::class.simpleName}...")
    coroutineContext.cancel(CancellationException("Shutting down project..."))
  }
}
