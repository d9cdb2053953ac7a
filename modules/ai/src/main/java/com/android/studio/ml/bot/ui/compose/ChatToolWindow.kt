package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.timeline.ChatTimeline
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

/**
 * The chat tool window's screen for [currentScreen]: the timeline of the project's
 * [timelineController] (the chat's or the agent's) once a model provider is active; a spinner on
 * every other screen and while no provider is chosen yet. [onNavigation] changes the screen.
 */
@Composable
fun ChatToolWindow(
  timelineController: KClass<out ComposeTimelineController>,
  currentScreen: NavDestination,
  project: Project,
  onNavigation: (NavDestination) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (currentScreen) {
    is NavDestination.Timeline -> {
      val controller = remember(project, timelineController) { project.getService(timelineController.java) }
      val activeModelProvider by ActiveModelProvider.getInstance().modelProvider.collectAsState()
      val provider = activeModelProvider
      if (provider == null) LoadingIndicator(modifier) else ChatTimeline(currentScreen, provider, controller, modifier)
    }
    else -> LoadingIndicator(modifier)
  }
}
