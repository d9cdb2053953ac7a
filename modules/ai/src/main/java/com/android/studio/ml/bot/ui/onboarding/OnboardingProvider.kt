package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow

/** The onboarding a model provider asks for before its chat may be used. */
interface OnboardingProvider {
  val onboardingState: OnboardingState

  /** One page of an onboarding: its content, whether Next may be pressed, and what leaving it keeps. */
  interface OnboardingPage {
    val canNavigateForward: StateFlow<Boolean>

    @Composable
    fun ComposePageContent(modifier: Modifier)

    /** Called when the user leaves the page forward: the page stores its choices. */
    fun onNavigateAway()
  }
}
