/*
 * Builds an agent prompt from a fixed system prompt, an optional skills message and project
 * context. The context is the root path, the directory structure if requested, and the files from
 * contextFilePaths. All context depends on the project's base path resolving to a file in the
 * local file system. Without it, the prompt holds only system messages. After building, the prompt
 * is scanned for file use, and any file use requires context sharing to be enabled.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import com.intellij.openapi.vfs.LocalFileSystem

/**
 * A default implementation of base PromptProvider
 * @property systemPrompt The system prompt
 * @property includeProjectStructure whether to include the full project directory structure
 * @property contextFilePaths optional list of file paths to include as context.
 */
internal class ConfigurablePromptProvider(
  private val systemPrompt: String,
  private val includeProjectStructure: Boolean = false,
  private val contextFilePaths: List<String> = emptyList(),
) : PromptProvider {

  override suspend fun prompt(context: InvocationContext): Prompt {
    // The helpers that read the structure and files receive this wrapper of the project and
    // invocation.
    val toolContext = ToolContext(context.project, context)

    // basePath can be null, and findFileByPath returns null for a path not found on disk. Either
    // case leaves projectRoot null, which turns off all context below.
    val projectRoot = context.project.basePath?.let {
      LocalFileSystem.getInstance().findFileByPath(it)
    }

    val projectStructure = if (projectRoot != null && includeProjectStructure) {
      getProjectDirectoryStructure(toolContext, projectRoot)
    } else {
      null
    }

    val additionalFiles = if (projectRoot != null) {
      // contextFilePaths are resolved against the root. The default empty list adds no files.
      getAdditionalContextFiles(toolContext, contextFilePaths, projectRoot)
    } else {
      emptyList()
    }

    // When this is null, the system message holds only systemPrompt.
    val skillSystemMessage = SkillsPrompt.getSystemMessagePrompt(context.project)

    val project = context.project
    val prompt = PromptBuilderImpl(project)
      .apply {
        systemMessage {
          text(systemPrompt, emptyList())
          skillSystemMessage?.let {
            text(skillSystemMessage, emptyList())
          }
        }
        context {
          projectRoot?.let {
            text("Your current project root is: " + it.path + "\n\n", emptyList())
          }
          // An empty structure string counts as absent, so no header or code block is added for
          // it.
          if (projectStructure?.isNotEmpty() == true || additionalFiles.isNotEmpty()) {
            if (projectStructure?.isNotEmpty() == true) {
              text("**Initial project structure and key file contents**\n\n", emptyList())
              text("```text\n" + projectStructure + "\n```\n", emptyList())
            }

            if (additionalFiles.isNotEmpty()) {
              files(additionalFiles)
            }
          }
        }
      }
      .build()

    // A file counts as used if any chunk lists files it used, or if a context message carries a
    // file the user did not attach.
    val fileUsed = prompt.messages.any { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
      (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
    }

    // check throws IllegalStateException here, after the prompt is built, so the caller gets no
    // prompt at all when sharing is off.
    check(!fileUsed || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    return prompt
  }
}
