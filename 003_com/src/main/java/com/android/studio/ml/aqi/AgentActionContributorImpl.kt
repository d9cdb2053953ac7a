package com.android.studio.ml.aqi

import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.insights.ai.AgentActionContributor
import com.android.tools.idea.insights.client.prettyStackTrace
import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.insights.model.issue.AppInsightsIssue
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project

/** Adds AI actions for an [AppInsightsIssue]. */
class AgentActionContributorImpl : AgentActionContributor {
  /**
   * Returns two label-and-callback pairs in a fixed order, "See more" then "Fix with AI". Neither
   * prompt is built until its callback runs, so the event, issue and project are read at click
   * time.
   */
  override fun provideActions(
    event: Event,
    issue: AppInsightsIssue,
    project: Project,
  ): List<Pair<String, () -> Unit>> = buildList {
    add(
      "See more" to {
        // createPrompt fills the template's four %s slots in order: device manufacturer, device
        // model, Android display version, then the formatted stack trace.
        val prompt =
          createPrompt(
            """
    Explain this exception from my app running on a %s %s with Android %s, referencing the project
    code when possible. Do not try to make any changes to the code, but explain in English what a
    fix could look like.
    Exception:
    ```
    %s
    ```
  """,
            event,
            project,
          )

        // The confirmation text shows the issue's source display name and its title in quotes, so
        // the user can tell which issue the agent will work on.
        val pinMessage = "Generate a detailed insight for the ${issue.source.displayName} issue \"${issue.issueDetails.title}\"?"

        // Hands the prompt and the confirmation text to the project's bot tool window service,
        // with null as the third argument.
        BotToolWindowService.getInstance(project).runAgentOnPinnedSession(prompt, pinMessage, null)
      },
    )

    add(
      "Fix with AI" to {
        val prompt =
          createPrompt(
            """
    Explain and attempt to fix this exception from my app running on a %s %s with Android %s.
    Reference the project code when possible in the explanation.
    Exception:
    ```
    %s
    ```
  """,
            event,
            project,
          )
        // Follows the same flow as "See more"; only the template wording and the confirmation text
        // differ.
        val pinMessage = "Suggest a fix for the ${issue.source.displayName} issue \"${issue.issueDetails.title}\"?"

        BotToolWindowService.getInstance(project).runAgentOnPinnedSession(prompt, pinMessage, null)
      },
    )
  }

  private fun createPrompt(promptTemplate: String, event: Event, project: Project): Prompt {
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      // String.format fills slots by position, so each template must list its specifiers in this
      // argument order. A template with more than four specifiers throws
      // MissingFormatArgumentException.
      text(
        String.format(
          promptTemplate,
          event.eventData.device.manufacturer,
          event.eventData.device.model,
          event.eventData.operatingSystemInfo.displayVersion,
          event.prettyStackTrace(),
        ),
        emptyList(),
      )
    }

    val prompt = promptBuilder.build()

    // A prompt that used any files as context requires context sharing to be enabled.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
      }
    // Because of the short-circuit, the setting is read only when some message used files. In that
    // case, if sharing is off, check throws IllegalStateException with this message.
    check(
      !usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    return prompt
  }
}
