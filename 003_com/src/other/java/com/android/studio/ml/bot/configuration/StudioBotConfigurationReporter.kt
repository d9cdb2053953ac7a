package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.combineStateIn
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn

/**
 * Report the current configuration as [ConfigurationEvent].
 */
@Service(Service.Level.APP)
class StudioBotConfigurationReporter(private val coroutineScope: CoroutineScope) {
  private val started = AtomicBoolean(false)

  /**
   * Reads all settings at call time, so each event is a full snapshot.
   */
  private fun emit() {
    val settings = service<StudioBotAppSettings>()
    MetricsReporter.instance.logConfigurationEvent(
      ConfigurationEvent(
        onboardingCompleted = settings.isOnboardingCompleted,
        codeCompletionEnabled = settings.isCodeCompletionEnabled.value,
        shareContext = settings.contextSharingMode.value == ContextSharingMode.AlwaysShare
      ))
  }

  /**
   * Start reporting the Studio Bot Configuration if it hasn't started yet.
   * Additionally, emit the current configuration immediately.
   */
  fun startIfNeeded() {
    // Only the first call subscribes; later or concurrent calls return here, so listeners are
    // never registered twice.
    if (started.getAndSet(true)) {
      return
    }
    // Emit the current configuration as it is, since we haven't seen any updates yet.
    emit()
    // Subscribe to service to receive updates
    StudioBotSettingsNotificationService.getInstance().addListener {
      emit()
    }
    // Hookup the rest of the preferences to receive updates.
    val settings = StudioBotAppSettings.getInstance()
    // A change to either flow re-emits the whole configuration; the new values are ignored because
    // emit reads settings fresh.
    combineStateIn(coroutineScope, settings.isCodeCompletionEnabled, settings.contextSharingMode) {
      _, _ ->
      emit()
    }.launchIn(coroutineScope)
  }
}
