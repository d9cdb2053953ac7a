package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * Sends queries to the backend model and handles the persistence and display of resulting
 * responses.
 */
interface QuerySubmitter {
  /**
   * Sends the typed prompt together with its attachments to the backend model.
   */
  suspend fun submitUserQuery(prompt: String, attachments: List<Attachment>)

  /**
   * Persists a prompt with an answer that was produced locally instead of by the backend model.
   */
  suspend fun submitUserQueryWithAnswer(
    prompt: String,
    status: InterpreterResult.Status,
    response: String,
  )

  /**
   * Submits a query to the backend without showing user input in the response, but does show in
   * history.
   */
  suspend fun submitExternalQuery(prompt: Prompt, displayText: String)
}
