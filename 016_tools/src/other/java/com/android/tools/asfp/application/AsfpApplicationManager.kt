/*
 * Application-wide service, reached through getInstance, that holds the root coroutine scope for
 * ASfP background work, created once when the service is built.
 */
package com.android.tools.asfp.application

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.concurrency.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
@StabilityInferred(parameters = 0)
class AsfpApplicationManager : Disposable {

  companion object {
    /**
     * Looks up the single app-level instance through the application's service container.
     */
    fun getInstance(): AsfpApplicationManager =
      ApplicationManager.getApplication().service<AsfpApplicationManager>()
  }

  override fun dispose() {

  }

  /**
   * The root coroutine scope for all ASfP project wide coroutine work.
   */
  val rootScope: CoroutineScope = this.createCoroutineScope(extraContext = CoroutineName("AsfpRoot"))
}
