package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.Disposable

import kotlinx.coroutines.flow.StateFlow

/**
 * [StateFlow]s for model-based onboarding: the [OnboardingProvider] of the active [ModelProvider],
 * its [OnboardingState], and [shouldShowOnboarding], which follows
 * [OnboardingState.shouldShowOnboarding] of that state.
 */
internal interface ActiveOnboardingProvider : Disposable {
  val onboardingProvider: StateFlow<OnboardingProvider>
  val onboardingState: StateFlow<OnboardingState>
  /**
   * A plain Boolean flow, so collectors keep one subscription while the active provider's
   * onboarding state is replaced.
   */
  val shouldShowOnboarding: StateFlow<Boolean>
}
