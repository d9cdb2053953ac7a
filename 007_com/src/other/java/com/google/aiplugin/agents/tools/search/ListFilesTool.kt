/*
 * Describes the list_files tool to the agent and builds a ListFilesToolHandler for each call. The
 * file system is injected, LocalFileSystem by default, so another one can be substituted. Name and
 * description are fixed strings, and the listing work itself is left to the handler.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * Tool that provides file listing functionality within an IntelliJ project's directory structure.
 */
internal class ListFilesTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ListFilesToolArgs> {
  override val name: String
    get() = "list_files"

  override val description: String
    get() =
      """
        |Lists files and directories in the given absolute path.
        |Requires an absolutePath parameter.
        |Returns a JSON-formatted list of entries, where each entry contains:
        |- name: The name of the file or directory
        |- isDirectory: Set to true if the entry is a directory
        |Returns error if the specified path doesn't exist, is outside project scope,
        |or blocked by aiexclude.
      """
        .trimMargin()

  /**
   * A new handler is made per call, carrying that call's context and args with the shared file
   * system.
   */
  override fun createHandler(context: ToolContext, args: ListFilesToolArgs): ListFilesToolHandler =
    ListFilesToolHandler(context, fileSystem, args)
}
