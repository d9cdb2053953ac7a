package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileSystem

/** A view_file_outline call read back from the history: it answers its recorded response and reads nothing again. */
class RestoredReadFileOutlineHandler(
  val project: Project,
  val args: ReadFileOutlineArgs,
  val response: Response,
  private val fileSystem: VirtualFileSystem,
) : ToolHandler {
  override suspend fun handle(): Response = response
}
