package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.project.Project
import com.android.studio.ml.util.getApplicationScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The onboarding of [provider] (the AIDA service): the user is onboarded once signed in with [authenticator];
 * until then the sign-in page shows instead of the chat. The internal toggle can set the state either way instead;
 * the onboarding pages' finish and the toggle are kept in the settings (`isOnboardingCompleted`).
 */
class AidaOnboardingState(
  val provider: ModelProvider,
  private val authenticator: Authenticator = Authenticator.current(),
) : OnboardingState {
  /** The state set by the internal toggle, which wins over the sign-in's. */
  private val setState = MutableStateFlow<OnboardingState.State?>(null)

  override val currentState: StateFlow<OnboardingState.State> =
    authenticator.authenticationState
      .combine(setState) { auth, set -> set ?: stateOf(auth) }
      .stateIn(getApplicationScope(), SharingStarted.Eagerly, stateOf(authenticator.authenticationState.value))

  override val shouldShowOnboarding: StateFlow<Boolean> =
    currentState
      .map { it != OnboardingState.State.ONBOARDED }
      .stateIn(getApplicationScope(), SharingStarted.Eagerly, currentState.value != OnboardingState.State.ONBOARDED)

  private fun stateOf(auth: Authenticator.AuthState) =
    if (Authenticator.AuthState.hasProfileInfo(auth)) OnboardingState.State.ONBOARDED else OnboardingState.State.NOT_ONBOARDED

  override fun setUserHasCompletedOnboarding() {
    setState.value = OnboardingState.State.ONBOARDED
    StudioBotAppSettings.getInstance().isOnboardingCompleted = true
  }

  override fun setUserHasNotCompletedOnboarding() {
    setState.value = OnboardingState.State.NOT_ONBOARDED
    StudioBotAppSettings.getInstance().isOnboardingCompleted = false
  }

  override fun clearOnboardingRelatedSettings(project: Project) {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.Unknown
  }
}
