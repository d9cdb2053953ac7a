/*
 * Runs a trimmed user query through the command interpreter and acts on the result. An AskModel
 * result sends the prompt and prepared attachments to the model. A LocallyExecuted result stores
 * the local response as a conversation turn, and NullOutput only logs. The function reads shared
 * controller state such as project, responseMode, conversationFlow and the drawer state. In the
 * first two cases it saves the processed query in settings before refreshing the query history.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState

private suspend fun ComposeTimelineControllerImpl.submitUserQueryJob(
  references: List<QueryBoxState.InlineReference>,
  trimmedDisplayText: String,
  imageAttachments: List<ImageAttachment>,
  otherAttachments: List<Attachment>,
  prompt: String,
  modelProvider: ModelProvider,
  displayText: String,
) {
  // Inline references whose item gives no attachment are dropped, so this list can be shorter than
  // references.
  val contextReferenceAttachments =
    references.mapNotNull { it.referencedItem.toAttachmentOrNull() }
  val env =
    Environment(
      project = project,
      queryHistory = appSettings.queryHistory,
      dispatcher = edtDispatcher,
      responseMode = responseMode,
    )
  val interpretedQuery = commandInterpreter.execute(trimmedDisplayText, env)

  when (interpretedQuery) {
    is InterpreterResult.AskModel -> {
      logger.debug("Query not fully consumed yet. Asking the model...")
      val allAttachments = imageAttachments + contextReferenceAttachments + otherAttachments
      // Images come first, then reference attachments, then the rest. The model receives the
      // prepared list, not the raw one.
      val preparedAttachments = queryAttachmentPreparer.prepareForUpload(allAttachments)

      // Ensure all extracted utility attachments are officially added to the drawer
      // to keep the UI in sync.
      val utilityAttachments =
        preparedAttachments.filterIsInstance<ContextDrawerAttachment>()
      // This is called before the drawer state is read as conversationContext in the call below.
      contextDrawerController.addUserAttachments(utilityAttachments)

      val referenceRanges = references.map { it.range }

      val buffer = historyManager.getBuffer(responseMode)

      botModel.converseAndPersist(
        modelQuery = prompt,
        project = project,
        conversationContext = contextDrawerController.state,
        modelProvider = modelProvider,
        successCallback = verifiedResponseHandler,
        displayedQuery = displayText,
        extraAttachments = preparedAttachments,
        inlineReferencesRanges = referenceRanges,
        responseMode = responseMode,
        buffer = buffer,
        conversationFlow = conversationFlow,
      )

      appSettings.saveQueryInHistory(interpretedQuery.processedQuery, references)
      updateQueryHistory()
    }

    is InterpreterResult.LocallyExecuted -> {
      logger.debug("Query not fully consumed yet. Executing locally...")
      val displayQuery = interpretedQuery.processedQuery
      val status = interpretedQuery.status
      val response = interpretedQuery.response

      // For /clear and for a blank response nothing is persisted, but the query is still saved to
      // history below.
      if (displayQuery == "/clear") {
        // Do nothing
      } else if (response.isBlank()) {
        logger.warn("Ignoring blank local answer to prompt: $displayQuery")
      } else {
        val successCallback = submitUserQueryCallback(status, response)
        botModel.converseAndPersistWithResponse(
          displayQuery,
          response,
          successCallback = successCallback,
          conversationFlow = conversationFlow,
          buffer = historyManager.getBuffer(responseMode),
        )
      }

      appSettings.saveQueryInHistory(interpretedQuery.processedQuery, references)
      updateQueryHistory()
    }

    // No reply is persisted, and the query history is neither saved nor refreshed.
    InterpreterResult.NullOutput -> {
      logger.info("Query fully consumed as local command: $trimmedDisplayText")
    }

    else -> {
      // Any other result only refreshes the query history.
      updateQueryHistory()
    }
  }
}
