package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An [com.intellij.openapi.components.Service] that sends configuration info about AI services to
 * the analytics server. It's updated whenever the underlying state (held in [StudioBotAppSettings])
 * changes.
 */
@Service(Service.Level.APP)
class StudioBotConfigurationReporter {
  private val started = AtomicBoolean(false)

  private fun emit() {
    val settings = service<StudioBotAppSettings>()
    MetricsReporter.getInstance().logConfigurationEvent(
      ConfigurationEvent(
        isOnboardingCompleted = settings.isOnboardingCompleted,
        isCodeCompletionEnabled = settings.isCodeCompletionEnabled,
        shareDataWithGoogle = settings.contextSharingMode == ContextSharingMode.AlwaysShare
      )
    )
  }

  /**
   * getAndSet lets only the first caller emit and register the listener, even under concurrent
   * calls. The initial emit reports the state before any change.
   */
  fun startIfNeeded() {
    if (started.getAndSet(true)) return
    emit()
    StudioBotSettingsNotificationService.getInstance().addListener {
      emit()
    }
  }
}
