package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The screen that the project's chat tool window shows; its contents are rebuilt whenever [currentScreen] changes. */
@Service(Service.Level.PROJECT)
class ComposeChatToolWindowController {
  private val screen = MutableStateFlow<NavDestination>(NavDestination.Timeline)

  val currentScreen: StateFlow<NavDestination> = screen.asStateFlow()

  /** The onboarding the user started from the chat (e.g. setting up a model in the model picker), if any. */
  var additionalOnboarder: ModelOnboarder? = null
    private set

  /** Shows [onboarder]'s onboarding; the chat comes back to [timeline] once it is done. */
  fun startAdditionalOnboarding(timeline: NavDestination.Timeline, onboarder: ModelOnboarder) {
    additionalOnboarder = onboarder
    navigateTo(NavDestination.Onboarding)
  }

  /** Shows [destination]; [NavDestination.Ignore] leaves the current screen. */
  fun navigateTo(destination: NavDestination) {
    if (destination != NavDestination.Ignore) screen.value = destination
  }
}
