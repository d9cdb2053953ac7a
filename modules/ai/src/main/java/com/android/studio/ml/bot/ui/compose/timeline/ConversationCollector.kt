package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Turns the events of a conversation into the messages the timeline shows. */
interface ConversationCollector : Disposable {
  /** The messages, each sent once when it starts; a response keeps growing after it is sent. */
  val newMessagesFlow: Flow<ComposeMessage>

  /** True while a response is being received. */
  val isBusyReceiving: StateFlow<Boolean>

  suspend fun onConversationEvent(event: SmlConversation, projectProvider: ProjectProvider, sessionId: String?)
}
