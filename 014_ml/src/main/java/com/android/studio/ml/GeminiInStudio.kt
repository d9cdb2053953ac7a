/*
 * Adapts the plugin-facing Gemini API onto the StudioBot service. Availability, context-permission
 * and file-exclusion checks are forwarded directly. Chat queries are sent or staged in the
 * project's chat, and generate streams text from the chat model. Each LlmPrompt is turned into a
 * Prompt by toAiPluginPrompt before it reaches StudioBot, and that conversion rejects prompts
 * carrying files while context sharing is off. Request sources are translated to chat entry points
 * for both chat calls.
 */
package com.android.studio.ml

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.gemini.GeminiPluginApi.RequestSource
import com.android.tools.idea.gemini.LlmPrompt
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.ModelType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

class GeminiInStudio() : GeminiPluginApi {

  override val isAvailable: Boolean
    get() = StudioBot.getInstance().isAvailable()

  override fun isContextAllowed(project: Project): Boolean {
    return StudioBot.getInstance().isContextAllowed(project)
  }

  override fun isFileExcluded(project: Project, file: VirtualFile): Boolean {
    return StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)
  }

  /**
   * The prompt is converted first, so a file-bearing prompt without context permission throws here
   * before anything reaches the chat.
   */
  override fun sendChatQuery(
    project: Project,
    prompt: LlmPrompt,
    displayText: String?,
    requestSource: RequestSource,
  ) {
    StudioBot.getInstance()
      .chat(project)
      .sendChatQuery(prompt.toAiPluginPrompt(project), requestSource.toEntryPoint(), displayText)
  }

  override fun stageChatQuery(project: Project, prompt: String, requestSource: RequestSource) {
    StudioBot.getInstance().chat(project).stageChatQuery(prompt, requestSource.toEntryPoint())
  }

  override fun generate(project: Project, prompt: LlmPrompt): Flow<String> {
    val response =
      StudioBot.getInstance().model(project, ModelType.CHAT).generateContent(prompt.toAiPluginPrompt(project))

    // Non-text items from the model stream are dropped, and the filter runs before the map so the
    // cast cannot fail. A stream with no text content yields an empty flow.
    return response.filter { it is Content.TextContent }.map { (it as Content.TextContent).text }
  }

  // The max number of characters for the query we send to Gemini API
  override val MAX_QUERY_CHARS: Int = 22_000

  /**
   * EDITOR maps to OTHER_EDITOR rather than a same-named constant, and the else branch sends any
   * source not listed to OTHER.
   */
  private fun RequestSource.toEntryPoint(): ChatBotEvent.EntryPoint =
    when (this) {
      RequestSource.OTHER -> ChatBotEvent.EntryPoint.OTHER
      RequestSource.SYNC -> ChatBotEvent.EntryPoint.SYNC
      RequestSource.BUILD -> ChatBotEvent.EntryPoint.BUILD
      RequestSource.EDITOR -> ChatBotEvent.EntryPoint.OTHER_EDITOR
      RequestSource.PLAY_VITALS -> ChatBotEvent.EntryPoint.PLAY_VITALS
      RequestSource.CRASHLYTICS -> ChatBotEvent.EntryPoint.CRASHLYTICS
      RequestSource.LOGCAT -> ChatBotEvent.EntryPoint.LOGCAT
      else -> ChatBotEvent.EntryPoint.OTHER
    }
}

/**
 * Messages are added in their original order, each role going to its matching builder call with
 * its filesUsed attached.
 */
fun LlmPrompt.toAiPluginPrompt(project: Project): Prompt {
  val builder = PromptBuilderImpl(project)
  this.messages.forEach { message ->
    when (message.role) {
      LlmPrompt.Role.SYSTEM -> { builder.systemMessage { text(message.text, message.filesUsed) } }
      LlmPrompt.Role.MODEL -> builder.modelMessage { text(message.text, message.filesUsed) }
      LlmPrompt.Role.USER -> builder.userMessage { text(message.text, message.filesUsed) }
    }
  }

  // The check runs on the built prompt and looks at both chunk files and ContextMessage files. If
  // any are present and context sharing is not allowed, error throws IllegalStateException.
  // Prompts without files pass whatever the setting.
  val prompt = builder.build()
  if (
    prompt.messages.any { message: Prompt.Message ->
      message.chunks.any { chunk: Prompt.Chunk -> chunk.filesUsed.isNotEmpty() } ||
              (message is Prompt.ContextMessage && message.files.isNotEmpty())
    } && !StudioBot.getInstance().isContextAllowed(project)
  ) {
    error(
      "User has not enabled context sharing. " +
              "This setting must be checked before building a prompt that used any files as context."
    )
  }

  return prompt
}
