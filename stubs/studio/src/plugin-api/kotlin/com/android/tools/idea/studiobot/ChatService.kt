// Stand-in for the IDE's LLM API ChatService: sends or stages a query in the AI plug-in's chat (ChatServiceImpl
// implements it). Built with the plug-in (modules/ai adds this folder): it names the plug-in's ChatBotEvent.
package com.android.tools.idea.studiobot

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.bot.ResponseMode
import com.android.tools.idea.studiobot.prompts.Prompt

interface ChatService {
  /** Whether the chat can take a query now. */
  fun isReadyToReceiveQuery(): Boolean

  /** Whether the chat can take a query for [responseMode] now. */
  fun isReadyToReceiveQuery(responseMode: ResponseMode): Boolean = isReadyToReceiveQuery()

  /** Sends [prompt] (its last message a user message), showing [displayText] or the query as the user's message. */
  fun sendChatQuery(prompt: Prompt, entryPoint: ChatBotEvent.EntryPoint, displayText: String? = null)

  /** Puts [prompt] in the query box without sending it. */
  fun stageChatQuery(prompt: String, entryPoint: ChatBotEvent.EntryPoint)
}
