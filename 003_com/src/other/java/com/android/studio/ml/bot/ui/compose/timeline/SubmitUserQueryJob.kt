/*
 * Runs one submitted query through the command interpreter and then takes one of three paths based
 * on the result. NullOutput means a local command consumed the query, so the method returns at
 * once. AskModel prepares attachments, names a new session, picks a reused or new agent and starts
 * the conversation. LocallyExecuted persists the local answer as a turn without calling the model.
 * Only the two non-returning paths reach the history steps at the end, so a fully consumed command
 * is never saved to history and never refreshes it.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import kotlinx.collections.immutable.PersistentList

/**
 * Handles the processing of a single user query submission.
 *
 * It intercepts the submission to handle local pre-processing via
 * [CommandInterpreter][com.android.studio.ml.bot.commands.CommandInterpreter], evaluates if the
 * query is fully local or requires an AI model, prepares attachments, selects the proper agent, and
 * invokes the conversation.
 */
internal class SubmitUserQueryJob(
  private val references: PersistentList<QueryBoxState.InlineReference>,
  private val modelProvider: ModelProvider,
  private val prompt: String,
  private val displayText: String,
  private val otherAttachments: List<Attachment>,
  private val imageAttachments: List<ImageAttachment>,
  private val trimmedDisplayText: String,
  private val session: Session,
  private val controller: ComposeTimelineControllerImpl,
) {
  suspend operator fun invoke() {
    // References whose item toAttachmentOrNull cannot convert are dropped silently; the rest keep
    // their order.
    val userSelectedContext =
      references.mapNotNull { reference -> controller.toAttachmentOrNull(reference.referencedItem) }

    // initialHistory reads session.entries.value now, before this query adds any turn, so it holds
    // only the earlier entries.
    val environment =
      Environment(
        project = controller.project,
        queryHistory = controller.appSettings.queryHistory,
        dispatcher = controller.edtDispatcher,
        responseMode = controller.responseMode,
        session = session,
        initialHistory = session.entries.value,
        callback = { controller.queryEnvironmentCallback() },
        resultCallback = { controller.queryEnvironmentResultCallback(it) },
      )

    // The interpreter sees trimmedDisplayText, not prompt, and its processedQuery is what the
    // later history save uses.
    val result = controller.commandInterpreter.execute(trimmedDisplayText, environment)
    when (result) {
      InterpreterResult.NullOutput -> {
        controller.logger.info("Query fully consumed as local command: $trimmedDisplayText")
        // No AI input necessary.
        return
      }

      is InterpreterResult.AskModel -> {
        controller.logger.debug("Query not fully consumed yet. Asking the model...")
        // Images come first, then the user-selected context, then other attachments. Only the
        // prepared items that are ContextDrawerAttachment go to the context drawer, but all of
        // them are passed to the conversation.
        val attachments =
          controller.queryAttachmentPreparer
            .prepareForUpload(imageAttachments + userSelectedContext + otherAttachments)
            .also { preparedAttachments ->
              controller.contextDrawerController.addUserAttachments(preparedAttachments.filterIsInstance<ContextDrawerAttachment>())
            }
        // The check runs before the conversation adds this turn, so only the first query of an
        // empty session sets the title.
        if (session.entries.value.isEmpty()) {
          session.sessionInfo.title = displayText.extractTitle()
        }

        val inlineReferencesRanges = references.map { it.range }
        // An agent registered under this session id is reused. Otherwise a new LlmAgent is built
        // for this query, and it is not registered here.
        val pinnedAgent = controller.agentSessionRegistry.get(session.sessionInfo.id)
        val agent: Agent =
          if (pinnedAgent != null) {
            // Reuse the old agent
            controller.logger.info(
              "Re-using agent instance to work on: ${pinnedAgent.sessionTopic ?: pinnedAgent.agent}"
            )
            pinnedAgent.agent
          } else {
            // Create a new agent for new sessions.
            val promptProvider =
              DefaultPromptProvider(StudioBotFlags.getInstance().isPlanToolEnabled)
            val agentTools = ToolsProvider.getTools(controller.project)
            val isPlanToolEnabled = StudioBotFlags.getInstance().isPlanToolEnabled

            LlmAgent(
              isPlanToolEnabled = isPlanToolEnabled,
              promptProvider = promptProvider,
              tools = agentTools,
              agentListener = { controller.submitUserQueryAgentFactory() },
            )
          }

        // The lambda captures the attachments, ranges and agent chosen above;
        // converseWithNotification decides when it runs.
        controller.converseWithNotification(
          project = controller.project,
          converse = {
            controller.submitUserQueryConverse(
              prompt = prompt,
              modelProvider = modelProvider,
              displayText = displayText,
              attachments = attachments,
              inlineReferencesRanges = inlineReferencesRanges,
              session = session,
              agent = agent,
            )
          },
        )
      }

      is InterpreterResult.LocallyExecuted -> {
        // The model doesn't need to be called. The response is instead generated by the local
        // commands themselves and directly added to the session.
        controller.logger.debug("Query not fully consumed yet. Executing locally...")

        val query = result.processedQuery
        val status = result.status
        val answer = result.response

        // The check is an exact match on the processed query, so only a command that processes to
        // exactly "/clear" skips persistence.
        if (
          query != "/clear"
        ) { // The clear command is not persisted as a conversation turn.
          // For a blank answer the only effect is this warning; no turn is added to the session.
          if (answer.isBlank()) {
            controller.logger.warn("Ignoring blank local answer to prompt: $query")
          } else {
            val updateResponse =
              localResponseFunction(
                status = status,
                response = answer,
              )

            // The user message and local answer are stored as one turn, and updateResponse carries
            // the interpreter's status into the response update.
            controller.botModel.converseAndPersistWithResponse(
              userMessage = query,
              assistantResponse = answer,
              onUpdateResponse = updateResponse,
              conversationFlow = controller.conversationFlow,
              session = session,
            )
          }
        }
      }
    }

    // Disable saving queries to local state.
    if (
      (result is InterpreterResult.AskModel || result is InterpreterResult.LocallyExecuted) &&
        !controller.studioBotFlags.isMultiSessionChatEnabled
    ) {
      // Both branches that reach this point have a processedQuery. The save, with its inline
      // references, happens only while multi-session chat is disabled.
      controller.appSettings.saveQueryInHistory(
        query = result.processedQuery,
        inlineReferences = references,
      )
    }
    // This runs after both the model and the local-execution paths, whatever the flag is.
    controller.updateQueryHistory()
  }
}
