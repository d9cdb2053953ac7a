package com.android.studio.ml.bot.ui.onboarding

import kotlinx.coroutines.flow.StateFlow

/** Where the user stands in a model provider's onboarding (sign-in, terms ...). */
interface OnboardingState {
  val currentState: StateFlow<State>

  /** True while the onboarding pages must be shown instead of the chat. */
  val shouldShowOnboarding: StateFlow<Boolean>

  enum class State { NOT_ONBOARDED, ONBOARDED }
}
