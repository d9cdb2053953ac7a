/*
 * Defines the read_file tool for the agent framework. Its annotations give the model a summary and
 * the list of possible responses, and the class supplies the tool's name, icon and status texts.
 * Each call to createHandler builds a new ReadFileToolHandler from the tool context, the shared
 * file system and the parsed arguments. Private constants hold the error message texts.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolDescription(
  summary = "Retrieves the text content of a file using its absolute path",
  description =
    "Use this tool to read file contents when you have the file's absolute path. "
      + "Do not attempt to read a path that hasn't been previously mentioned."
)
@ToolResult(
  description =
    "Returns one of these responses:\n"
      + "- The file's content if the file exists and belongs to the project\n"
      + "- error \"file not found\" if the file doesn't exist\n"
      + "- error \"file blocked by aiexclude\" if the file is blocked by a .aiexclude file in the"
      + " project"
      + "- error \"could not get document\" if the file is a directory or binary or too large"
      + "- error \"user did not allow reading the file\" if the user did not allow reading the file"
)
/**
 * The file system can be injected, and defaults to the IntelliJ local file system instance. The
 * same instance is passed to every handler this tool creates.
 */
class ReadFileTool(
  private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ReadFileArgs> {

  override val name: String = "read_file"
  override val icon = BasicToolIcon.READ
  /**
   * Only the last path segment is shown, so /home/a/src/Main.kt gives "Reading Main.kt". File.name
   * does not touch the disk, so a missing file still yields a label.
   */
  override fun getRunningDisplayText(args: ReadFileArgs): String =
    "Reading ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: ReadFileArgs): String =
    "Read ${File(args.absolutePath).name}"

  override fun createHandler(
    context: ToolContext,
    args: ReadFileArgs,
  ): ReadFileToolHandler =
    ReadFileToolHandler(
      context,
      localFileSystem,
      args,
    )
}

private const val FILE_NOT_FOUND = "file not found"

private const val FILE_NOT_IN_PROJECT = "file not in project"

private const val COULD_NOT_GET_DOCUMENT = "could not get document"

private const val FILE_BLOCKED_BY_GITIGNORE = "file blocked by gitignore"

private const val FILE_BLOCKED_BY_AIEXCLUDE = "file blocked by aiexclude"

private const val USER_REJECTED = "user did not allow reading the file"
