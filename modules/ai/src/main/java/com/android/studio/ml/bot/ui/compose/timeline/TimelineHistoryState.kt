package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.lazy.LazyListState
import com.android.studio.ml.Authenticator
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import kotlinx.collections.immutable.PersistentList

/**
 * The timeline's history: empty (the greeting and conversation starters) or a list of [ComposeMessage]s. The form
 * 010's controller builds and 007's TimelineHistory shows (014's older copy keeps a flow of the auth state instead).
 */
sealed interface TimelineHistoryState {
  data class Empty(
    val authState: Authenticator.AuthState,
    val secondLineGreeting: String,
    val sampleQueries: List<String>,
    val bringYourOwnKeyMessage: BringYourOwnKeyMessage?,
    val welcomeInformation: ChatWelcomeInformation?,
  ) : TimelineHistoryState

  data class WithMessages(
    val messages: PersistentList<ComposeMessage>,
    val lazyScrollState: LazyListState = LazyListState(),
  ) : TimelineHistoryState
}
