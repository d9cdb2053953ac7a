package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Where the user stands in a model provider's onboarding (sign-in, terms ...). */
interface OnboardingState {
  val currentState: StateFlow<State>

  /** True while the onboarding pages must be shown instead of the chat. */
  val shouldShowOnboarding: StateFlow<Boolean>

  enum class State { NOT_ONBOARDED, ONBOARDED }

  /** Counts the onboarding as done (the internal toggle's switch). */
  fun setUserHasCompletedOnboarding()

  /** Counts the onboarding as not done, so its pages show again. */
  fun setUserHasNotCompletedOnboarding()

  /** Forgets the choices the onboarding asks for (context sharing is asked again). */
  fun clearOnboardingRelatedSettings(project: Project)
}
