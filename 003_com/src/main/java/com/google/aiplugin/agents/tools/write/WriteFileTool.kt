/*
 * Defines the write_file agent tool, which replaces the whole text of a file. It supplies the
 * tool's name, icon, a description whose closing sentence depends on a feature flag, and progress
 * text built from the file's base name. A new call gets an ActiveWriteFileHandler that uses the
 * injected file system, while a saved call is rebuilt as a RestoredWriteFileHandler from its
 * stored response and metadata.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import org.jetbrains.annotations.Nls
import java.io.File

/**
 * Tool to overwrite the entire contents of a file with new text.
 */
class WriteFileTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
) :
  Tool<WriteFileToolArgs> {
  /**
   * This name is also passed to both handlers.
   */
  override val name = "write_file"
  override val icon = BasicToolIcon.EDIT
  /**
   * A getter rather than a stored value, so the flag is read again each time the description is
   * requested.
   */
  override val toolDescription: ToolDescription
    get() =
      ToolDescription(
        invoke = "Writes the given text to the specified file, creating the file if it doesn't exist",
        displayCommand = "",
        description =
          buildString {
            append(
              "Use this tool to modify the entire contents of a file using an absolute path. " +
                "Use replace_text instead for smaller or more targeted changes."
            )
            // With the permission model off, the description limits file creation to paths inside
            // the project.
            if (!StudioBotFlags.getInstance().isPermissionModelEnabled) {
              append(" Files can only be created if they reside within the project.")
            } else {
              append(" You can read and write files outside the project directory too!")
            }
          },
        examples = emptyArray(),
      )

  @Nls
  override fun getRunningDisplayText(args: WriteFileToolArgs): String {
    // Only the last path segment is shown, so "/src/app/Main.kt" becomes "Main.kt".
    val filename = File(args.absolutePath).name
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.running", filename)
  }

  @Nls
  override fun getCompletedDisplayText(args: WriteFileToolArgs): String {
    val filename = File(args.absolutePath).name
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.editFile.completed", filename)
  }

  override fun createHandler(context: ToolContext, args: WriteFileToolArgs): WriteFileHandler =
    ActiveWriteFileHandler(this, context, fileSystem, args)

  /**
   * The annotation requires callers to run restoration off the UI thread.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: WriteFileToolArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): WriteFileHandler = RestoredWriteFileHandler(this, project, args, response, metadata)
}
