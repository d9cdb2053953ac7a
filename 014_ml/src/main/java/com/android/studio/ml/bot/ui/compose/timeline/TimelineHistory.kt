/*
 * Picks what the chat timeline body shows. With no history it shows an empty-state greeting with
 * sample queries, and otherwise it shows the list of messages. Each branch gets its own test tag
 * on the modifier.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.EmptyTimeline
import com.android.studio.ml.bot.ui.compose.timeline.messages.MessagesTimeline

@Composable
fun TimelineHistory(
  historyState: TimelineHistoryState,
  visibilityState: MutableTransitionState<Boolean>,
  projectProvider: ProjectProvider,
  onSendSuggestedQuery: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (historyState) {
    is TimelineHistoryState.Empty -> {
      // collectAsState subscribes to the auth flow, so a change in the signed-in profile
      // recomposes the greeting with the new name.
      val authState = historyState.authStateFlow.collectAsState().value
      val authProfile = authState.requireProfileInfo()

      // Strip the "@google.com" suffix from the profile name, if present.
      val name = authProfile.name
      // A null profile name stays null and is passed to EmptyTimeline as it is.
      val userName = name?.removeSuffix("@google.com")
      EmptyTimeline(
        userName,
        historyState.sampleQueries,
        visibilityState,
        onSendSuggestedQuery,
        modifier.testTag("chat.timeline.content.emptyState.root"),
      )
    }
    is TimelineHistoryState.WithMessages -> {
      // The scroll state comes from the history state rather than being remembered here, so the
      // scroll position is kept outside this composable.
      MessagesTimeline(
        historyState.messages,
        historyState.lazyScrollState,
        projectProvider,
        visibilityState,
        modifier = modifier.testTag("chat.timeline.content.history.root"),
      )
    }
  }
}
