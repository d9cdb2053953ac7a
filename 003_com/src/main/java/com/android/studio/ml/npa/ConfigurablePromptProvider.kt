package com.android.studio.ml.npa

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * Constructs a system prompt that includes project structure information and contents of specified
 * files.
 */
@StabilityInferred(parameters = 0)
class ConfigurablePromptProvider(
  private val systemPrompt: String,
  private val includeProjectStructure: Boolean = false,
  private val contextFilePaths: List<String> = emptyList() // List of file paths to include
) : PromptProvider {
  /** Constructs a system prompt containing project structure information and file contents. */
  override fun prompt(context: InvocationContext): Prompt {
    val toolContext = ToolContext(context.project, context)
    val projectRoot =
      context.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

    val initialProjectStructure: String?
    val additionalContextFiles: List<VirtualFile>

    // Without a project base path that resolves in the local file system, no structure or context
    // files are added, and the prompt holds only the system message.
    if (projectRoot != null) {
      initialProjectStructure =
        if (includeProjectStructure) {
          getProjectDirectoryStructure(toolContext, projectRoot)
        } else {
          null
        }
      additionalContextFiles = getAdditionalContextFiles(toolContext, contextFilePaths, projectRoot)
    } else {
      initialProjectStructure = null
      additionalContextFiles = emptyList()
    }

    val promptBuilder = PromptBuilderImpl(context.project)

    promptBuilder.systemMessage { text(systemPrompt, emptyList()) }

    // The context message is added only when it would have content; an empty structure string
    // counts as absent.
    if (!initialProjectStructure.isNullOrEmpty() || additionalContextFiles.isNotEmpty()) {
      promptBuilder.context {
        if (!initialProjectStructure.isNullOrEmpty()) {
          text("**Initial project structure and key file contents**\n\n", emptyList())
          // The structure goes inside a fenced text block, so its layout reaches the model
          // unchanged.
          text("```text\n$initialProjectStructure\n```\n", emptyList())
        }

        if (additionalContextFiles.isNotEmpty()) {
          files(additionalContextFiles.map { Prompt.ContextFile(it) })
        }
      }
    }

    val prompt = promptBuilder.build()

    // This checks the built prompt, so it catches context files the user did not attach as well
    // as chunks that used files.
    val userHasSharedFiles =
      prompt.messages.any { msg ->
        msg.chunks.any { it.filesUsed.isNotEmpty() } ||
          (msg is Prompt.ContextMessage && msg.files.any { !it.attachedByUser })
      }

    // Check if user has allowed us to share data if we'll send any files
    if (userHasSharedFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      // Throws rather than return file contents when context sharing is off. A prompt without
      // files is returned whatever the setting.
      throw IllegalStateException(
        "User has not enabled context sharing. This setting must be " +
          "checked before building a prompt that used any files as context."
      )
    } else {
      return prompt
    }
  }
}
