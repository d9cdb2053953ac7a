package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

class WriteFileTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
) : Tool<WriteFileToolArgs> {
  /**
   * Same value as WRITE_FILE_TOOL_NAME, kept as a separate literal.
   */
  override val name = "write_file"
  /**
   * trimIndent strips the shared leading indentation. The parameter names listed here must match
   * the WriteFileToolArgs fields.
   */
  override val description = """
    Writes the given text to the specified file, creating the file if it doesn't exist.
    Use this tool to modify the entire contents of a file using an absolute path.
    Use replace_text instead for smaller or more targeted changes.
    Files can only be created if they reside within the project.
    Requires two parameters:
    - absolutePath: The path to the target file
    - text: The new content to write to the file
    Returns one of these responses:
    - "ok" if the file was successfully updated
    - error "could not create file" if the file didn't exist and it could not be created 
    - error "file not found" if the file doesn't exist
    - error "file not in project" if the file is not part of the project
    """.trimIndent()

  /**
   * Builds a new active handler on every call, sharing this tool's file system.
   */
  override fun createHandler(context: ToolContext, args: WriteFileToolArgs): WriteFileHandler {
    return ActiveWriteFileHandler(this, context, fileSystem, args)
  }

  /**
   * Rebuilds a handler from a stored response instead of running the write again.
   */
  override fun restoreHandler(
    project: Project,
    args: WriteFileToolArgs,
    response: Response,
  ): WriteFileHandler? = RestoredWriteFileHandler(this, project, args, response)
}
