package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * Tool that lists all symbol declarations in a given directory.
 *
 * This tool uses IntelliJ's Program Structure Interface (PSI) to identify files and extract named
 * symbols declarations, for all supported languages.
 */
internal class ListDeclarationsInDirectoryTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ListDeclarationsArgs> {
  /**
   * Caps declarations across all files in one call, not per file; the handler stops once it is
   * reached.
   */
  private val maxResults = 200

  override val name: String
    get() = "list_definitions_in_directory"

  override val description: String
    get() =
      """
      |Returns a list of all public declared symbols in all the files in the given directory. This uses IntelliJ's PSI to identify named symbols.
      |Note that this tool does not recurse into subdirectories.
      """
        .trimMargin()

  override fun getDisplayText(args: ListDeclarationsArgs): String =
    "Searched for declarations"

  /**
   * Every call gets a new handler with its own args and the shared cap.
   */
  override fun createHandler(context: ToolContext, args: ListDeclarationsArgs): ToolHandler =
    ListDeclarationsInDirectoryHandler(context, fileSystem, args, maxResults)
}
