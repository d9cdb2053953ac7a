/*
 * Holds a pending context sharing choice, shows it next to the signed-in user's name, and saves it
 * to the app settings when the page is left. The pending mode starts as Unknown. It is set by the
 * UI selection callback, or by a settings listener that copies the app-wide mode. A coroutine
 * mirrors it into canNavigateForward, which is true only while the mode is not Unknown.
 * onNavigateAway stops the listener and the coroutine, then saves the choice; reset clears it.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.ContextSharingMode.Unknown
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.compose.onboarding.StatefulOnboardingPage
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider.OnboardingPage

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.VisibleForTesting

/**
 * Third page of the simplified Aida onboarding flow: shows the login info again and asks for
 * context sharing.
 */
class AidaSimplifiedOnboardingPage3(
    private val authState: Flow<AuthState>,
    private val appSettings: StudioBotAppSettings,
    private val projectSettings: StudioBotProjectSettings,
    private val settingsNotificationService: StudioBotSettingsNotificationService,
    defaultDispatcher: CoroutineDispatcher,
) : OnboardingPage, StatefulOnboardingPage {
  /**
   * The SupervisorJob keeps one failing child from cancelling the others; the whole scope is
   * cancelled in onNavigateAway.
   */
  private val scope =
      CoroutineScope(
          SupervisorJob() +
              defaultDispatcher +
              CoroutineName("AidaSimplifiedOnboardingPage3"),
      )
  private val _pendingSharingMode = MutableStateFlow(Unknown)
  @VisibleForTesting val pendingSharingMode: StateFlow<ContextSharingMode> = _pendingSharingMode.asStateFlow()
  /**
   * Starts false because the pending mode starts as Unknown; the collector launched in init keeps
   * it in sync afterwards.
   */
  private val _canNavigateForward = MutableStateFlow(_pendingSharingMode.value != Unknown)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward
  /**
   * Each settings notification overwrites the pending mode with the app-wide mode, replacing any
   * unsaved selection.
   */
  private val settingsListener =
      StudioBotSettingsNotificationService.Listener {
        _pendingSharingMode.value = appSettings.contextSharingMode
      }

  init {
    // Every emission, including the initial Unknown, recomputes the flag: selecting AskPerProject
    // gives true, and reset gives false.
    _pendingSharingMode
        .onEach { _canNavigateForward.value = _pendingSharingMode.value != Unknown }
        .flowOn(defaultDispatcher)
        .launchIn(scope)
    // The listener added here is removed again in onNavigateAway.
    settingsNotificationService.addListener(null, settingsListener)
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    // Until the flow emits, the state is LoggedOut, so the page renders nothing.
    val authenticationState by
        authState
            .collectAsState(AuthState.LoggedOut)
    val contextSharingMode by _pendingSharingMode.collectAsState(Unknown)
    // requireProfileInfo is reached only after isAuthorized accepts the state.
    if (AuthState.isAuthorized(authenticationState)) {
      val friendlyName = authenticationState.requireProfileInfo().friendlyName
      SimplifiedOnboardingPage3(
          friendlyName = friendlyName,
          contextSharingMode = contextSharingMode,
          {},
          onSelectionChange = ::onSelectionChange,
          modifier = modifier.testTag("chat.onboarding.contextSharing.root"),
      )
    }
  }

  @VisibleForTesting
  internal fun onSelectionChange(newContextSharingMode: ContextSharingMode) {
    _pendingSharingMode.value = newContextSharingMode
  }

  override fun reset() {
    // Clearing the mode also disables forward navigation, but only while the scope from init is
    // still active.
    _pendingSharingMode.value = Unknown
  }

  override fun onNavigateAway() {
    // The listener is removed and the collector cancelled before the write below, so the page
    // stops reacting to settings changes; an Unknown pending mode is written unchanged.
    settingsNotificationService.removeListener(settingsListener)
    scope.cancel("Navigating away")
    appSettings.contextSharingMode = _pendingSharingMode.value
    // AskPerProject also opts the current project in.
    if (_pendingSharingMode.value == ContextSharingMode.AskPerProject) {
      projectSettings.projectContextSharing = ProjectContextSharing.OptedIn
    }
  }
}
