/*
 * Routes the three kinds of chat query to BotModel.converseAndPersist. Each call supplies only
 * what that overload takes from the project, the selected model provider, a code parser and the
 * verified-response handler. Dependencies default to IDE services but can be injected, including a
 * parser factory keyed by query text.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class QuerySubmitterImpl(
  private val project: Project,
  private val botModel: BotModel = service(),
  private val verifiedResponseHandler: VerifiedResponseHandler =
    LocalVerifiedResponseHandler(project),
  private val activeModelProvider: ActiveModelProvider = service(),
  private val codeParserProvider: (String) -> BotCodeParser = { queryText ->
    BotCodeParser.create(project, queryText)
  },
) : QuerySubmitter {
  private val logger = Logger.getInstance(QuerySubmitterImpl::class.java)

  override suspend fun submitUserQuery(prompt: String, attachments: List<Attachment>) {
    // The model provider is read when the query is submitted, so a change of active model applies
    // from the next query on.
    botModel.converseAndPersist(
      prompt,
      project,
      activeModelProvider.modelProvider.value,
      codeParserProvider(prompt),
      verifiedResponseHandler,
      attachments,
    )
  }

  override suspend fun submitExternalQuery(prompt: Prompt, displayText: String) {
    // The parser here is built from displayText rather than the prompt. Neither the
    // verified-response handler nor any attachments are passed.
    botModel.converseAndPersist(
      prompt,
      activeModelProvider.modelProvider.value,
      // Create a parser that has the internal parts enabled.
      BotCodeParser.create(project, displayText, internal = true),
      true,
      displayText = displayText,
    )
  }

  override suspend fun submitUserQueryWithAnswer(
    prompt: String,
    status: InterpreterResult.Status,
    response: String,
  ) {
    // A whitespace-only response such as "  " only logs a warning and never reaches the bot model.
    if (response.isBlank()) {
      // Blank local answers are not persisted.
      logger.warn("Ignoring blank local answer to prompt: $prompt")
      return
    }

    botModel.converseAndPersist(prompt, response) {
      InterpreterResult(status = status, stdout = response)
    }
  }
}
