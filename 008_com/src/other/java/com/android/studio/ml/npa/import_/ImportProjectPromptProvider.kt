/*
 * Builds the import-project agent's prompt: a system message with the given instructions plus any
 * skills text, and a context message giving the project root, the migration artifacts directory,
 * the source location and any configured context files found there. The finished prompt is
 * returned only if it uses no files or context sharing is allowed.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.npa.getAdditionalContextFiles
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import com.intellij.openapi.vfs.LocalFileSystem

/** Helper class to provide the correct prompts for the import project workflow. */
class ImportProjectPromptProvider(
  private val systemPrompt: String,
  private val contextFilePaths: List<String> = DEFAULT_CONTEXT_FILE_PATHS
)  : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt {
    // Null when the project has no base path or that path is not in the local file system; then no
    // path lines or files are added.
    val rootDir = context.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    // Non-null exactly when rootDir is, so the source-location line always appears together with
    // the root lines.
    val migrationDirectory = rootDir?.let { it.path + "/.migration/import/source" }
    val additionalFiles = rootDir?.let {
      getAdditionalContextFiles(
        ToolContext(context.project, context),
        contextFilePaths,
        rootDir)
    } ?: emptyList()
    val skillPrompt =
      SkillsPrompt.getSystemMessagePrompt(context.project)
    val prompt = PromptBuilderImpl(context.project).apply {
      systemMessage {
        text(systemPrompt, listOf())
        if (skillPrompt != null) {
          text(skillPrompt, listOf())
        }
      }
      context {
        if (rootDir != null) {
          text("Your current project root is: ${rootDir.path}\n", listOf())
          text("Standard migration artifacts directory: ${rootDir.path}/.migration/import\n\n", listOf())
        }
        if (migrationDirectory != null) {
          text("The source project being migrated is located at: " +
            "$migrationDirectory\n\n", listOf())
        }
        if (additionalFiles.isNotEmpty()) {
          files(additionalFiles)
        }
      }
    }.build()

    // Verify that the user has allowed file attachments if they're used
    val usedAnyFiles =
      prompt.messages.any { msg ->
        msg.chunks.any { chunk -> !chunk.filesUsed.isEmpty() }
          || (msg is Prompt.ContextMessage && msg.files.any { !it.attachedByUser })
      }
    // Checked after building because file use is only known from the assembled messages: any chunk
    // with files used, or any context file not attached by the user, counts.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      throw IllegalStateException(
        "User has not enabled context sharing. This setting must be checked before building a " +
          "prompt that used any files as context."
      )
    }

    return prompt
  }

  companion object {
    /**
     * Paths are relative and passed along with rootDir, so they are only looked up when a root
     * exists.
     */
    val DEFAULT_CONTEXT_FILE_PATHS = listOf(
      "build.gradle.kts",
      "app/build.gradle.kts",
      "gradle/libs.versions.toml"
    )
  }
}
