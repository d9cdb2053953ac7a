/*
 * Registers the file-outline tool by giving its name, icon and the running and completed labels
 * built from the target file's name, and by creating handlers. A live call gets a
 * DefaultReadFileOutlineToolHandler, and a call replayed from history gets a
 * RestoredReadFileOutlineHandler built from the recorded response. Both kinds of handler receive
 * the file system instance that the tool holds.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolResult(description = "Returns the file's outline and content summary")
@ToolDescription(
  summary = "View the outline of the input file",
  description =
    "This is the preferred first-step tool for exploring the contents of files.\n\n" +
      "IMPORTANT: This tool ONLY works on files, never directories. Always verify the path is a file before using this tool. The outline will contain a breakdown of functions and classes in the file. For each, it will show the node path, signature, and current line range. There may be lines of code in the file not covered by the outline if they do not belong to a class or function directly, for example imports or top-level constants.\n\n" +
      "The tool result will also contain the total number of lines in the file and the total number of outline items. When viewing a file for the first time with offset 0, we will also show the contents of the file, which may be truncated if the file is too large. " +
      "NOTE: The file content is ONLY shown when offset is 0. If you need to see more outline items by increasing the offset, the file content will not be repeated. " +
      "If there are too many items, only a subset of them will be shown. They are shown in order of appearance in the file.",
  examples = [],
)
/**
 * The file system defaults to the local one but can be passed in, for example as a test double.
 * The tool only stores it and forwards it to handlers.
 */
class ReadFileOutlineTool(private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<ReadFileOutlineArgs> {
  override val name: String
    get() = "view_file_outline"

  override fun getRunningDisplayText(args: ReadFileOutlineArgs): String {
    // File.name keeps only the last path segment and does not touch the disk, so
    // "/src/app/Main.kt" shows as "Main.kt" even when the file does not exist.
    return "Reading outline of ${File(args.absolutePath).name}"
  }

  override fun getCompletedDisplayText(args: ReadFileOutlineArgs): String {
    return "Read outline of ${File(args.absolutePath).name}"
  }

  override val icon: BasicToolIcon
    get() = BasicToolIcon.READ

  override fun createHandler(context: ToolContext, args: ReadFileOutlineArgs): DefaultReadFileOutlineToolHandler {
    return DefaultReadFileOutlineToolHandler(context, localFileSystem, args)
  }

  override suspend fun restoreHandler(
    project: Project,
    args: ReadFileOutlineArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler {
    // The metadata argument is not used, so the restored handler is built from the project, args,
    // recorded response and file system alone.
    return RestoredReadFileOutlineHandler(project, args, response, localFileSystem)
  }
}
