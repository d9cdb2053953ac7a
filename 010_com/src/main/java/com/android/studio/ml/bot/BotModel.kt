package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.planning.prompts.PlanningModePromptProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Every method returns Unit, so callers see results only by collecting the conversationFlow they
 * pass in. The defaults declared here apply to every implementation, because Kotlin forbids an
 * override from restating them; changing one affects every caller that omits that argument.
 * displayText defaults to the raw query, or to the query string of the prompt's last message. The
 * default responseChunkFactory wraps the whole response in a single TextChunk with the id it is
 * given, SmlMetadata.NONE, no code references and complete set to false.
 */
interface BotModel {
  /**
   * Takes a query from the user and starts a conversation, output the generated [SmlConversation] to the given
   * [conversationFlow].
   */
  suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = query,
    attachments: List<Attachment> = emptyList(),
    inlineReferenceRanges: List<TextRange> = emptyList(),
    config: GenerationConfig? = null,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent =
      if (StudioBotFlags.getInstance().isPlanningModeEnabled) LlmAgent(promptProvider = PlanningModePromptProvider, tools = ToolsProvider.getTools(project))
      else LlmAgent(tools = ToolsProvider.getTools(project)),
    agentChangesDrawerState: AgentChangesDrawerState? = null,
  )

  /**
   * Takes a prompt from the user and starts a conversation, output the generated [SmlConversation] to the given
   * [conversationFlow].
   */
  suspend fun converseAndPersistPrompt(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = prompt.lastMessage().queryString(),
    config: GenerationConfig? = null,
    isMarkdown: Boolean = true,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent = LlmAgent(tools = ToolsProvider.getTools(project)),
  )

  /**
   * Takes a query from the user in addition to a response from some other source, then makes a single 'conversation'
   * object that contains both the query and that response. The [conversationFlow] is updated with the
   * ensuing [SmlConversation].
   */
  suspend fun converseAndPersistWithResponse(
    query: String,
    response: String,
    config: GenerationConfig? = null,
    responseChunkFactory: (id: String) -> SmlConversation.ResponseChunk = { id ->
      SmlConversation.TextChunk(
        response,
        id,
        SmlMetadata.NONE,
        verified = false,
        topics = emptyList(),
      )
    },
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
  )

  /** Runs the given [agent] and generates an SML conversation based on its response. */
  suspend fun runAgent(
    agent: Agent,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment> = emptyList(),
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    initialPrompt: Prompt? = null,
  )
}
