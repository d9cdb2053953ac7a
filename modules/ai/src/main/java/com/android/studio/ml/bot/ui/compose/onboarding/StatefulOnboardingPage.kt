package com.android.studio.ml.bot.ui.compose.onboarding

/** An onboarding page that keeps the user's unsaved choices; [reset] drops them. */
interface StatefulOnboardingPage {
  fun reset()
}
