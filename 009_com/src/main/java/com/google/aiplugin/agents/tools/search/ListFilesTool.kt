/*
 * Lists the entries of one directory, named by an absolute path, for the agent's `list_files`
 * tool, and serializes them to JSON. `ListFilesTool` holds the file system to search and passes
 * it, with the call's arguments, to a new `ListFilesToolHandler` for each run. The display texts
 * show only the last path segment. `toJson` turns the handler's `VirtualFile` children into
 * name-and-flag records for the tool's reply.
 */
@file:JvmName("ListFilesToolKt")

package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.gson.Gson
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

/**
 * ListFilesTool provides functionality to list the contents of a directory using absolute paths. For
 * additional details on parameters and return values, see the class attributes.
 */
@ToolDescription(
  summary = "Lists files and directories in the given absolute path",
  examples = [],
)
@ToolResult(
  description =
    "Returns a JSON-formatted list of entries, where each entry contains:\n" +
      "- name: The name of the file or directory\n" +
      "- isDirectory: Set to true if the entry is a directory\n" +
      "Returns error if the specified path doesn't exist, is outside project scope, " +
      "or blocked by aiexclude.",
)
/**
 * The file system defaults to the local one but can be swapped for another `VirtualFileSystem`,
 * and every handler this tool creates uses the same instance.
 */
class ListFilesTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) :
  Tool<ListFilesToolArgs> {

  override val name = "list_files"
  override val icon = BasicToolIcon.LIST

  /**
   * Only the final path segment is shown after a separator, so "/home/u/app/src" is displayed as
   * "Listing files in /src" on Unix.
   */
  override fun getRunningDisplayText(args: ListFilesToolArgs) =
    "Listing files in ${File.separatorChar}${File(args.absolutePath).name}"

  override fun getCompletedDisplayText(args: ListFilesToolArgs) =
    "Listed files in ${File.separatorChar}${File(args.absolutePath).name}"

  override fun createHandler(context: ToolContext, args: ListFilesToolArgs) =
    ListFilesToolHandler(context, fileSystem, args)
}

/**
 * `isDirectory` is nullable so that plain files carry null, which Gson omits by default.
 */
private data class FilePath(val name: String, val isDirectory: Boolean?)

/**
 * A file serializes as {"name":"a.kt"}, while a directory serializes as
 * {"name":"src","isDirectory":true}.
 */
internal fun toJson(files: List<VirtualFile>): String {
  val gson = Gson()
  return gson.toJson(
    files.map { FilePath(it.name, if (it.isDirectory) true else null) }
  )
}
