/*
 * Renders the chat timeline. The controller-bound overload collects the controller's timeline
 * state as Compose state and passes it to a stateless overload, along with a project provider and
 * callbacks that delegate to the controller. The stateless overload shows the timeline content
 * when the state is Content and a loading indicator for any other state, tagging each for tests.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.annotations.VisibleForTesting

@Composable
fun ChatTimeline(controller: ComposeTimelineController, modifier: Modifier = Modifier) {
  // Recomposes each time the controller's timelineState flow emits a new value.
  val timelineState by controller.timelineState.collectAsState()
  val projectProvider = ProjectProvider.wrap(controller.project)
  // Each callback is a lambda, so the controller method runs on each click rather than during
  // composition.
  ChatTimeline(
    timelineState = timelineState,
    projectProvider = projectProvider,
    onSubmitClick = { controller.submitUserQuery() },
    onAttachClick = { controller.attachFile() },
    onAppearanceAnimationComplete = { controller.appearanceAnimationCompleted() },
    modifier = modifier,
  )
}

/**
 * Variant taking the timeline state and callbacks directly instead of a [ComposeTimelineController].
 */
@VisibleForTesting
@Composable
fun ChatTimeline(
  timelineState: TimelineState,
  projectProvider: ProjectProvider,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onAppearanceAnimationComplete: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Every state other than Content falls through to the loading indicator.
  when (timelineState) {
    is TimelineState.Content -> {
      TimelineContent(
        state = timelineState,
        projectProvider = projectProvider,
        onSubmitClick = onSubmitClick,
        onAppearanceAnimationComplete = onAppearanceAnimationComplete,
        onAttachClick = onAttachClick,
        modifier = modifier.testTag("chat.timeline.content.root")
      )
    }
    else -> LoadingIndicator(modifier = modifier.testTag("chat.timeline.loading"))
  }
}
