/*
 * Defines the read_file tool that the agent calls with a ReadFileArgs path. It supplies the
 * model-facing description and a short display label, and builds one ReadFileToolHandler per call
 * that shares the injected file system.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

/** Tool to read a file. */
class ReadFileTool(private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<ReadFileArgs> {
  override val name: String = "read_file"
  /**
   * trimMargin strips each line up to its leading bar, so the model sees flush-left text.
   */
  override val description: String =
    """Retrieves the text content of a file using its absolute path.
      |Use this tool to read file contents when you have the file's absolute path.
      |Do not attempt to read a path that hasn't been previously mentioned.
      |Returns one of these responses:
      |- The file's content if the file exists and belongs to the project
      |- error "file not found" if the file doesn't exist
      |- error "file not in project" if the file is outside project scope
      |- error "file blocked by aiexclude" if the file is blocked by a .aiexclude file in the project""".trimMargin()

  /**
   * Takes the text after the last slash, so /a/b/Main.kt gives Read Main.kt, and a path without a
   * slash is shown whole.
   */
  override fun getDisplayText(args: ReadFileArgs): String {
    return "Read ${args.absolutePath.substringAfterLast("/")}"
  }

  override fun createHandler(context: ToolContext, args: ReadFileArgs): ReadFileToolHandler {
    return ReadFileToolHandler(context, localFileSystem, args)
  }
}
