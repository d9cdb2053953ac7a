/*
 * Builds the planning-mode system prompt. It first resolves the session's artifact directory and
 * passes its path into each artifact template. It then appends a fixed note about ephemeral
 * messages and, when present, the skills prompt. The built prompt is returned only if it used no
 * files or context sharing is allowed for the project.
 */
package com.google.aiplugin.agents.planning.prompts

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.prompts.systemprompts.MODE_DESCRIPTIONS
import com.google.aiplugin.agents.planning.prompts.systemprompts.artifactFormattingGuidelines
import com.google.aiplugin.agents.planning.prompts.systemprompts.implementationPlanArtifact
import com.google.aiplugin.agents.planning.prompts.systemprompts.planningModeOverview
import com.google.aiplugin.agents.planning.prompts.systemprompts.taskArtifact
import com.google.aiplugin.agents.planning.prompts.systemprompts.walkThroughArtifact
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import java.io.IOException
import kotlinx.coroutines.runBlocking

object PlanningModePromptProvider : PromptProvider {
  override fun prompt(context: InvocationContext): Prompt = runBlocking { planningPrompt(context) }

  private suspend fun planningPrompt(context: InvocationContext): Prompt {
    // A null directory, whether from the planning flag being off or from a creation failure,
    // aborts the whole prompt with an IOException instead of yielding a prompt with no path.
    val artifactDirPath = ArtifactDirectory.getOrCreateArtifactDirectory(context.project, context.sessionId)?.path
      ?: throw IOException("Could not get or create artifacts directory, so cannot proceed.")

    val skillsSystemPrompt = SkillsPrompt.getSystemMessagePrompt(context.project)

    val builder = PromptBuilderImpl(context.project)
    // Blocks are added in this order: the overview and mode descriptions come before the three
    // artifact templates, which all receive the same path.
    builder.systemMessage {
      text(planningModeOverview(artifactDirPath), emptyList())
      text(MODE_DESCRIPTIONS, emptyList())
      text(artifactFormattingGuidelines(artifactDirPath), emptyList())
      text(implementationPlanArtifact(artifactDirPath), emptyList())
      text(taskArtifact(artifactDirPath), emptyList())
      text(walkThroughArtifact(artifactDirPath), emptyList())
      text(
        "\nThere will be an <EPHEMERAL_MESSAGE> appearing in the conversation at times. This is not coming from the user, but instead injected by the system as important information to pay attention to.\nDo not respond to nor acknowledge those messages, but do follow them strictly.\n  ",
        emptyList())
      skillsSystemPrompt?.let { text(it, emptyList()) }
    }
    return builder.build().also { prompt ->
      val usedAnyFiles = prompt.messages.any { message ->
        // Check for any files used by the message's chunks
        message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
        // Check for any files the user has not explicitly attached
        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
      // Throws IllegalStateException when sharing is off and any chunk used files or any context
      // message holds a file the user did not attach; when no files were used, the setting is never
      // read.
      check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)){
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }
  }
}
