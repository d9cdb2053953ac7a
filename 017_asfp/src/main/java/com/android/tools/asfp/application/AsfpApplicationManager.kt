/*
 * Application-level service that holds an internal-mode flag read once from a system property and
 * a named coroutine scope created with this service as its disposable; callers reach it through
 * the companion accessors.
 */
package com.android.tools.asfp.application

import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineName

/**
 * The root of Asfp's application scoped services.
 */
@Service(Service.Level.APP)
class AsfpApplicationManager : Disposable {
  val isInternal =
    try {
      // A missing property falls back to "false", and only "true" in any letter case yields true.
      System.getProperty("asfp.is.googler", "false").toBoolean()
    } catch (e: Exception) {
      false
    }

  val rootScope = AndroidCoroutineScope(this, CoroutineName("AsfpRoot"))

  override fun dispose() {}

  companion object {
    fun getInstance(): AsfpApplicationManager = ApplicationManager.getApplication().service<AsfpApplicationManager>()

    /** [getInstance], under the name the callers use. */
    val instance: AsfpApplicationManager
      /**
       * Java callers see this getter as instance() rather than getInstance().
       */
      @JvmName("instance") get() = getInstance()
  }
}
