/*
 * Defines the replace_text agent tool. It supplies progress and completion labels that name the
 * target file, creates a live handler that performs the edit, and rebuilds a handler for a past
 * call from its stored response and metadata. Live handlers receive the tool's VirtualFileSystem,
 * which defaults to the local file system and can be replaced by passing another one in. The
 * annotation's instructions tell the model to send oldText and newText unescaped, with enough
 * surrounding context to match a single location.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.io.File
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Replaces specific text occurrences in a file with new text",
  instructions =
    "Use this tool to make targeted changes without replacing the entire file content. Use this method if the file is large and the change is smaller than the old text. Prioritize this tool among other editing tools. It's more efficient and granular in most cases.\n" +
    "NEVER escape `oldText` or `newText`, that would break the exact literal text requirement.\n\n" +
    "If you intend to only replace one instance of the text in the file, you must include at least 3 lines of context BEFORE and AFTER the target text, matching whitespace and indentation precisely. If this string matches multiple locations, or does not match exactly, the tool will not work correctly. If you intend to replace multiple instances of the same text in the file, this context may not be necessary.\n\n" +
    "Note: This tool automatically saves the file after modification.",
  examples = []
)
/**
 * fileSystem is only handed on to live handlers; restored handlers never receive it.
 */
class ReplaceTextTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) :
  Tool<ReplaceTextArgs> {
  override val name: String = "replace_text"

  /**
   * Both display texts use only the last path segment through File.name, so /a/b/Main.kt shows as
   * Main.kt, and the path is not checked to exist.
   */
  @Nls
  override fun getRunningDisplayText(args: ReplaceTextArgs): String =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.editFile.running",
      File(args.absolutePath).name
    )

  @Nls
  override fun getCompletedDisplayText(args: ReplaceTextArgs): String =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.editFile.completed",
      File(args.absolutePath).name
    )

  /**
   * Each call creates a new handler bound to this call's context and args.
   */
  override fun createHandler(context: ToolContext, args: ReplaceTextArgs): ReplaceTextHandler =
    ActiveReplaceTextHandler(this, context, fileSystem, args)

  /** From tool call metadata and tool args, reconstructs existing ReplaceTextHandler handler */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: ReplaceTextArgs,
    response: Response,
    metadata: ToolCallMetadata
  ): ReplaceTextHandler {
    return RestoredReplaceTextHandler(
      tool = this,
      project = project,
      args = args,
      response = response,
      metadata = metadata
    )
  }
}
