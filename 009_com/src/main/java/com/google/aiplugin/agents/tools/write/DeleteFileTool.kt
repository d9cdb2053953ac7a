/*
 * Defines the delete_file agent tool. Its annotations describe the tool and its result messages,
 * and its display texts name the target file. createHandler builds an ActiveDeleteFileHandler that
 * performs a new deletion with the tool's file system. restoreHandler builds a
 * RestoredDeleteFileHandler from a project, the arguments and an earlier response.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolDescription(
  summary = "Deletes a file from the project given its absolute path",
  description = "Does not support deleting directories, only files",
)
@ToolResult(
  description =
    "Returns one of these responses:\n" +
      "- \"file was deleted\" if the file was successfully deleted\n" +
      "- error \"file not found\" if the file doesn't exist\n" +
      "- error \"path is a directory, not a file\" if the path points to a directory\n" +
      "- error \"file blocked by aiexclude\" if the file is blocked by a .aiexclude file in the project\n" +
      "- error \"User rejected the proposed change.\" if the user rejects the deletion"
)
/**
 * The file system defaults to the local one, and the same instance is passed to every active
 * handler for path lookups.
 */
class DeleteFileTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<DeleteFileArgs> {
  override val name: String = "delete_file"
  override val icon: BasicToolIcon = BasicToolIcon.DELETE

  /**
   * Only the last path segment is shown: "/a/b/Foo.kt" gives "Deleting Foo.kt".
   */
  override fun getRunningDisplayText(args: DeleteFileArgs): String =
    "Deleting ${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: DeleteFileArgs): String =
    "Deleted ${File(args.absolutePath).name}"

  override fun createHandler(
    context: ToolContext,
    args: DeleteFileArgs,
  ): DeleteFileHandler = ActiveDeleteFileHandler(this, context, fileSystem, args)

  /**
   * Rebuilds a handler for an earlier call from its project, arguments and response, rather than
   * creating an active handler that would delete the file again.
   */
  override suspend fun restoreHandler(
    project: Project,
    args: DeleteFileArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): DeleteFileHandler = RestoredDeleteFileHandler(this, project, args, response)
}
