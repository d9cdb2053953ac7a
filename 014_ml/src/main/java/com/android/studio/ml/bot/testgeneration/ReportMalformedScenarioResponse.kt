/*
 * Handles an unparseable scenario reply in two steps. It notifies and logs the error, then resends
 * the same prompt to the project's chat so the reply appears there.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project

internal suspend fun JvmTestScenarioGenerator.reportMalformedScenarioResponse(
  project: Project,
  nonNullTestScenarioPrompt: Prompt,
) {
  displayErrorNotificationAndLogUnit(
    project,
    "Model did not generate well formatted test scenario response." +
      " Showing model response in Gemini chat window.",
  )

  studioBot
    .chat(project)
    .sendChatQuery(nonNullTestScenarioPrompt, ChatBotEvent.EntryPoint.OTHER_EDITOR)
}
