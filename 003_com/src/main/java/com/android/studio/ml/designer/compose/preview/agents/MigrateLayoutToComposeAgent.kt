/*
 * Defines an LLM agent that migrates an XML layout to Compose, along with the prompts it needs.
 * The companion's provider builds the system prompt from a stored rule text whenever it is
 * invoked. createUserPrompt builds a user prompt that names one XML file and passes that file
 * along. If the prompt uses any file as context, it is returned only when the project allows
 * context sharing.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Agent that migrates an XML layout to Compose, driven by the "migrate/migrate_layout_rules" system prompt.
 */
class MigrateLayoutToComposeAgent(tools: Set<Tool<*>>) : LlmAgent(
    promptProvider = PROMPT_PROVIDER,
    tools = tools
) {
    companion object {
        /**
         * The lambda runs whenever the provider is asked for a prompt, so the rule text is fetched
         * again on each such call.
         */
        private val PROMPT_PROVIDER = PromptProvider { ctx: InvocationContext ->
            SystemPrompt(ctx.project).defaultAgent(false) {
                val migrateLayoutPrompt = PromptManager.getInstance().getPrompt("migrate/migrate_layout_rules")
                text(migrateLayoutPrompt, emptyList())
            }
        }

        /**
         * The file is passed as a file list next to its name, so this prompt can carry file
         * context and must pass the consent check below.
         */
        fun createUserPrompt(project: Project, xmlFile: VirtualFile): Prompt {
            val builder: PromptBuilder = PromptBuilderImpl(project)

            builder.userMessage {
                text(
                    """
              Analyze and prepare ${xmlFile.name}
              """.trimIndent(),
                    listOf(xmlFile)
                )
            }

            // The cast cannot fail because builder was created as PromptBuilderImpl above.
            val prompt = (builder as PromptBuilderImpl).build()
            // Any context file the user did not attach requires the user's consent to context
            // sharing.
            val usedAnyFiles = prompt.messages.any { message ->
                message.chunks.any { it.filesUsed.isNotEmpty() } ||
                        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
            }
            // The check runs on the finished prompt so it covers every message. error throws
            // IllegalStateException, so no prompt escapes without consent.
            if (usedAnyFiles) {
                if (!ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
                    error(
                        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
                    )
                }
            }
            return prompt
        }
    }
}
