/*
 * Defines the read_file tool, whose labels come from localized bundle strings filled in with the
 * target file's name. createHandler starts a fresh ReadFileHandlerImpl for each live call.
 * restoreHandler builds a RestoredReadFileHandler from a recorded response without rereading the
 * file's contents. Restoring looks up the path only to attach file information, trying the
 * injected file system first and then the jar file system.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.io.File
import org.jetbrains.annotations.Nls

@ToolResult(description = "Returns the file's content if the file exists")
@ToolDescription(
  summary = "Retrieves the text content of a file using its absolute path",
  description =
    "Use this tool to read file contents when you have the file's absolute path. If you only need to read a specific " +
      "range of lines, specify the startLine and endLine. Also supports reading files inside .jar files. Do not attempt to read a " +
      "path that hasn't been previously mentioned.",
  examples = [],
)
/**
 * The injected file system serves live handlers and the first lookup during restore. The jar
 * fallback in restoreHandler always uses the global JarFileSystem instance.
 */
class ReadFileTool(private val localFileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<ReadFileArgs> {
  override val name: String
    get() = "read_file"

  @Nls
  override fun getRunningDisplayText(args: ReadFileArgs): String {
    return AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.readFile.running",
      File(args.absolutePath).name,
    )
  }

  @Nls
  override fun getCompletedDisplayText(args: ReadFileArgs): String {
    return AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.readFile.completed",
      File(args.absolutePath).name,
    )
  }

  override val icon: BasicToolIcon
    get() = BasicToolIcon.READ

  override fun createHandler(context: ToolContext, args: ReadFileArgs): ReadFileHandlerImpl {
    return ReadFileHandlerImpl(context, localFileSystem, args)
  }

  /**
   * Create an artificially reconstructed handler state from the past tool call without accurate
   * side-effects.
   */
  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: ReadFileArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): RestoredReadFileHandler {
    val absolutePath = args.absolutePath

    // Falls back to the jar file system so files inside .jar archives can be found too.
    val fileFound =
      localFileSystem.findFileByPath(absolutePath) ?: JarFileSystem.getInstance().findFileByPath(absolutePath)

    // fileInfo stays null when neither file system resolves the path, for example if the file was
    // removed after the original call. Restoring still goes ahead with the recorded status.
    val fileInfo = fileFound?.let { ToolFileInfo.fromVirtualFile(it, project) }

    // The status is copied from the saved response, so a past failure is restored as a failure
    // even if the file can now be read. The metadata argument is not used.
    return RestoredReadFileHandler(
      fileInfo = fileInfo,
      status = response.executionStatus,
      project = project,
      localFileSystem = localFileSystem,
      args = args,
    )
  }
}
