/*
 * Builds the Planning mode system prompt by resolving the session's artifact directory through
 * ArtifactDirectory, then joining fixed sections into one system message, most of them given that
 * directory's path. If no directory can be had, prompt throws IOException and no prompt is built.
 */
package com.google.aiplugin.agents.planning.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.prompts.systemprompts.agenticModeOverview
import com.google.aiplugin.agents.planning.prompts.systemprompts.artifactFormattingGuidelines
import com.google.aiplugin.agents.planning.prompts.systemprompts.implementationPlanArtifact
import com.google.aiplugin.agents.planning.prompts.systemprompts.MODE_DESCRIPTIONS
import com.google.aiplugin.agents.planning.prompts.systemprompts.taskArtifact
import com.google.aiplugin.agents.planning.prompts.systemprompts.walkThroughArtifact
import com.google.aiplugin.agents.prompts.PromptProvider
import java.io.IOException

/**
 * Builds the system prompt used for Planning mode.
 */
object PlanningModePromptProvider : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt {
    // Null comes back both when planning mode is off and when the folder under the project's
    // .artifacts data path can't be found or made; either way this throws. The folder is named by
    // sessionId, so each session writes into its own.
    val artifactDirectoryPath =
      ArtifactDirectory.getOrCreateArtifactDirectory(context.project, context.sessionId)
        ?.path
      ?: throw IOException("Could not get or create artifacts directory, so cannot proceed.")

    return buildPrompt(context.project) {
      // Sections appear in the system message in the order of these text calls.
      systemMessage {
        text(agenticModeOverview(artifactDirectoryPath), emptyList())
        text(MODE_DESCRIPTIONS, emptyList())
        text(artifactFormattingGuidelines(artifactDirectoryPath), emptyList())
        text(implementationPlanArtifact(artifactDirectoryPath), emptyList())
        text(taskArtifact(artifactDirectoryPath), emptyList())
        text(walkThroughArtifact(artifactDirectoryPath), emptyList())
        text(
          "\nThere will be an <EPHEMERAL_MESSAGE> appearing in the conversation at times. This is not coming from the user, but instead injected by the system as important information to pay attention to.\nDo not respond to nor acknowledge those messages, but do follow them strictly.\n  ",
          emptyList(),
        )
      }
    }
  }
}
