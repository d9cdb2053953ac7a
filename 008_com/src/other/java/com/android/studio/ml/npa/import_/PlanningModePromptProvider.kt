/*
 * Builds the system prompt for planning mode. It first resolves the session's artifacts directory
 * and feeds its path into most of the guideline and artifact sections. It then adds an instruction
 * about ephemeral messages and any skills message, and builds the prompt. Finally it checks the
 * prompt's file context against the context-sharing setting before returning it.
 */
package com.android.studio.ml.npa.import_

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.prompts.ArtifactDirectory
import com.google.aiplugin.agents.planning.prompts.systemprompts.MODE_DESCRIPTIONS
import com.google.aiplugin.agents.planning.prompts.systemprompts.artifactFormattingGuidelines
import com.google.aiplugin.agents.planning.prompts.systemprompts.planningModeOverview
import com.google.aiplugin.agents.planning.prompts.systemprompts.taskArtifact
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import java.io.IOException

internal object PlanningModePromptProvider : PromptProvider {

    override suspend fun prompt(context: InvocationContext): Prompt {
        val project = context.project
        // A null directory and a null path both end in IOException, so no prompt is built without
        // a place to write artifacts.
        val artifactsDirectory =
            ArtifactDirectory.getOrCreateArtifactDirectory(project, context.sessionId)?.path
                ?: throw IOException(
                    "Could not get or create artifacts directory, so cannot proceed."
                )

        val skillSystemMessage = SkillsPrompt.getSystemMessagePrompt(project)
        val builder = PromptBuilderImpl(project)
        builder.systemMessage {
            text(planningModeOverview(artifactsDirectory), emptyList())
            text(MODE_DESCRIPTIONS, emptyList())
            text(artifactFormattingGuidelines(artifactsDirectory), emptyList())
            text(implementationPlanArtifact(artifactsDirectory), emptyList())
            text(taskArtifact(artifactsDirectory), emptyList())
            text(walkThroughArtifact(artifactsDirectory), emptyList())
            text(
                """
There will be an <EPHEMERAL_MESSAGE> appearing in the conversation at times. This is not coming from the user, but instead injected by the system as important information to pay attention to.
Do not respond to nor acknowledge those messages, but do follow them strictly.
  """,
                emptyList()
            )
            // The skills section is added only when the project yields one, and it always comes
            // last in the system message.
            skillSystemMessage?.let { text(it, emptyList()) }
        }
        val prompt = builder.build()
        // A prompt carrying file context may only be built when context sharing is enabled.
        val usedAnyFiles =
            prompt.messages.any {
                // A message counts as using files if any chunk lists used files, or if it is a
                // context message holding a file not attached by the user. Context messages whose
                // files were all user-attached do not count on that second test.
                it.chunks.any { it.filesUsed.isNotEmpty() } ||
                    (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
            }
        // Kotlin's error throws IllegalStateException, so the built prompt is dropped rather than
        // returned.
        if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
            error(
                "User has not enabled context sharing. This setting must be checked before " +
                    "building a prompt that used any files as context."
            )
        }
        return prompt
    }
}
