package com.android.studio.ml.bot.ui.onboarding

/** The onboarding a model provider asks for before its chat may be used. */
interface OnboardingProvider {
  val onboardingState: OnboardingState
}
