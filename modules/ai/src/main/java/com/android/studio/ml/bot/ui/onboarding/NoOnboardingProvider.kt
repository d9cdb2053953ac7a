package com.android.studio.ml.bot.ui.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The onboarding of a provider that needs none: always onboarded. */
object NoOnboardingProvider : OnboardingProvider {
  override val onboardingState: OnboardingState =
    object : OnboardingState {
      override val currentState: StateFlow<OnboardingState.State> = MutableStateFlow(OnboardingState.State.ONBOARDED)
      override val shouldShowOnboarding: StateFlow<Boolean> = MutableStateFlow(false)

      // A provider without onboarding has nothing to switch or forget.
      override fun setUserHasCompletedOnboarding() {}

      override fun setUserHasNotCompletedOnboarding() {}

      override fun clearOnboardingRelatedSettings(project: com.intellij.openapi.project.Project) {}
    }
}
