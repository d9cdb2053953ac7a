/*
 * Project-level chat service that forwards prompts to the bot tool window. Each send or stage call
 * first logs a BotInvoked metric with its entry point, then delegates to BotToolWindowService.
 * Readiness depends on the Compose timeline state only when the Compose UI flag is on.
 */
package com.android.studio.ml.api

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineState
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
internal class ChatServiceImpl(private val project: Project) : ChatService {
  /**
   * With the Compose UI enabled, readiness requires the chat timeline to be in its Content state
   * and not busy receiving. Any other state gives false, and with the flag off it is always true.
   */
  override fun isReadyToReceiveQuery() = if (StudioBotFlags.instance.isComposeToolWindowUiEnabled) {
    val timeline = ComposeTimelineController.getInstance(project, ResponseMode.Chat).timelineState.value
    timeline is TimelineState.Content && !timeline.isBusyReceiving
  }
  else true

  override fun sendChatQuery(
    prompt: Prompt,
    entryPoint: ChatBotEvent.EntryPoint,
    displayText: String?,
  ) {
    // This precondition throws IllegalStateException before anything is logged or sent if the
    // prompt does not end with a user message.
    check(prompt.lastMessage() is Prompt.UserMessage) { "The last message in the prompt should be a user message." }
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    // When no display text is given, the query string of the prompt's last message is shown
    // instead.
    project.service<BotToolWindowService>().sendQuery(prompt, displayText ?: prompt.lastMessage().queryString())
  }

  /**
   * Unlike sendChatQuery, this takes a plain string with no last-message check and uses the tool
   * window's staging call instead of sendQuery.
   */
  override fun stageChatQuery(prompt: String, entryPoint: ChatBotEvent.EntryPoint) {
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotInvoked(entryPoint))
    project.service<BotToolWindowService>().stageQueryInToolWindow(prompt)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ChatServiceImpl = project.service()
  }
}
