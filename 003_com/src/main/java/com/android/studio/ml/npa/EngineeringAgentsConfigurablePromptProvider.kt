/*
 * Builds an agent prompt from a fixed system message plus, when the project root resolves on the
 * local file system, an optional directory-structure dump and configured context files. It refuses
 * to return a prompt that uses files unless context sharing is allowed, then appends any
 * generated-image prompt.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * With the defaults, no structure is requested and the path list is empty.
 */
class EngineeringAgentsConfigurablePromptProvider(
  private val systemPrompt: String,
  private val includeProjectStructure: Boolean = false,
  private val contextFilePaths: List<String> = emptyList(),
) : PromptProvider {

  override fun prompt(context: InvocationContext): Prompt {
    // Get project structure and additional context files if project root exists.
    val toolContext = ToolContext(context.project, context)
    val projectRootPath: String? = context.project.basePath
    val projectRoot: VirtualFile? =
      projectRootPath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

    var projectStructure: String? = null
    var additionalContextFiles = emptyList<VirtualFile>()

    // If basePath is null or no file is found there, both values stay empty and no context message
    // is added.
    if (projectRoot != null) {
      projectStructure =
        if (includeProjectStructure) {
          getProjectDirectoryStructure(toolContext, projectRoot)
        } else null
      additionalContextFiles =
        getAdditionalContextFiles(toolContext, contextFilePaths, projectRoot)
    }

    val prompt =
      PromptBuilderImpl(context.project)
        .apply {
          systemMessage { text(systemPrompt, emptyList()) }

          // Add project file structure and all file context to the prompt
          if (!projectStructure.isNullOrEmpty() || additionalContextFiles.isNotEmpty()) {
            // The context block is built only when it has something to hold, so no empty context
            // message is sent.
            context {
              if (!projectStructure.isNullOrEmpty()) {
                text("**Initial project structure and key file contents**\n\n", emptyList())
                text("```text\n$projectStructure\n```\n", emptyList())
              }

              // Add additional context files
              if (additionalContextFiles.isNotEmpty()) {
                files(additionalContextFiles.map { Prompt.ContextFile(it) })
              }
            }
          }
        }
        .build()

    // Scans every message, not just the parts added here; context files the user attached
    // themselves do not count.
    val filesUsedInDownloadedPrompt =
      prompt.messages.any {
        it.chunks.any { it.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
      }

    // This check runs on the prompt before any image prompt is appended.
    if (
      filesUsedInDownloadedPrompt &&
        !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)
    ) {
      error(
        """
          User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.
        """
          .trimIndent()
      )
    }


    val imagePrompt = readGeneratedImageAndAddToPrompt(context)

    // With no image prompt, the built prompt is returned unchanged.
    if (imagePrompt != null) {
      return appendPrompt(context.project, prompt, imagePrompt)
    }

    return prompt
  }
}
