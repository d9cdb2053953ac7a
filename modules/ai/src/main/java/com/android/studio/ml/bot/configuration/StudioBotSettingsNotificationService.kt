package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** Tells listeners that the assistant's settings changed. */
class StudioBotSettingsNotificationService {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  /** Calls [listener] after each change, until [parent] (if given) is disposed. */
  fun addListener(parent: Disposable? = null, listener: () -> Unit) {
    listeners += listener
    if (parent != null) {
      Disposer.register(parent, object : Disposable { override fun dispose() { listeners -= listener } })
    }
  }

  fun notifySettingsUpdated() {
    listeners.forEach { it() }
  }

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService =
      ApplicationManager.getApplication().getService(StudioBotSettingsNotificationService::class.java)
  }
}
