package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.ui.NavDestination
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The screen that the project's chat tool window shows; its contents are rebuilt whenever [currentScreen] changes. */
@Service(Service.Level.PROJECT)
class ComposeChatToolWindowController {
  private val screen = MutableStateFlow<NavDestination>(NavDestination.Timeline)

  val currentScreen: StateFlow<NavDestination> = screen.asStateFlow()

  /** Shows [destination]; [NavDestination.Ignore] leaves the current screen. */
  fun navigateTo(destination: NavDestination) {
    if (destination != NavDestination.Ignore) screen.value = destination
  }
}
