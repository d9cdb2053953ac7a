/*
 * Once the application is initialized, starts a background wait for the documentation knowledge
 * base to become usable and logs at debug level if it is not. The wait is tied to the
 * application's lifetime, so disposing the application cancels it.
 */
package com.google.aiplugin.rag.doc

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

class KbIndexerAppInitializer : ApplicationInitializedListener {
  override suspend fun execute() {
    val jobWaitingIndex =
      waitUntilIndexIsReady()
    Disposer.register(
      ApplicationManager.getApplication(),
      Disposable {
        jobWaitingIndex.cancel()
      }
    )
  }
  companion object {
    private val logger =
      Logger.getInstance(Companion::class.java)
    @VisibleForTesting
    fun waitUntilIndexIsReady(): Job {
      // The scope has no parent, so the returned job is the only handle for stopping it; execute
      // registers that cancellation with the application.
      val scope = CoroutineScope(Dispatchers.IO)
      return scope.launch {
        // Waits for the indexer to settle and reports if it is still not usable.
        val indexerService = KbIndexerService.getInstance() ?: return@launch
        if (checkIndexerStatusIssue(indexerService) != null) {
          logger.debug("KB index is not ready")
        }
      }
    }
  }
}
