package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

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

  /** A listener that can be removed again ([removeListener]). */
  fun interface Listener {
    fun onSettingsChanged()
  }

  private val namedListeners = java.util.concurrent.ConcurrentHashMap<Listener, () -> Unit>()

  fun addListener(parent: Disposable?, listener: Listener) = addListener(parent, namedListeners.getOrPut(listener) { listener::onSettingsChanged })

  fun removeListener(listener: Listener) {
    namedListeners.remove(listener)?.let { listeners -= it }
  }

  private val updateListeners = CopyOnWriteArrayList<(SettingsUpdate) -> Unit>()

  fun notifySettingsUpdated(newEndpointIsDefault: Boolean = true) {
    listeners.forEach { it() }
    val update = SettingsUpdate(newEndpointIsDefault)
    updateListeners.forEach { it(update) }
  }

  /** The changes from now on, until [parent] is disposed or the collector stops. */
  fun notificationsFlow(parent: Disposable): Flow<SettingsUpdate> = callbackFlow {
    val listener: (SettingsUpdate) -> Unit = { trySend(it) }
    updateListeners += listener
    val child = object : Disposable { override fun dispose() { channel.close() } }
    Disposer.register(parent, child)
    awaitClose {
      updateListeners -= listener
      Disposer.dispose(child)
    }
  }

  /** One change of the settings; [newEndpointIsDefault] unless the model endpoint was moved off its default. */
  data class SettingsUpdate(val newEndpointIsDefault: Boolean)

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService =
      ApplicationManager.getApplication().getService(StudioBotSettingsNotificationService::class.java)
  }
}
