/*
 * Walks the project's content roots depth-first under a read action and keeps every file or
 * directory whose absolute path contains the lower-cased query, stopping once maxResults matches
 * are collected. Each match goes into the returned JSON list and is also appended to the state
 * flow right away, so observers see results while the walk runs. Clicking a result opens it in a
 * text editor.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Handles invocations of [FindFilesTool]: the project's files and directories whose path contains the
 * query (case-insensitive), at most [maxResults], as a JSON array of `{"path", "type"}` objects
 * where `type` is "directory" for directories and left out for files.
 */
class FindFilesHandler(val context: ToolContext, val args: FindFilesArgs, val maxResults: Int) : SearchResultsToolHandler {
  /**
   * A null type lets Gson leave the field out, which is how plain files are told apart from
   * directories.
   */
  private data class FoundPath(val path: String, val type: String?)

  /**
   * Starts empty and gains one entry per match during handle.
   */
  private val results = MutableStateFlow<List<SearchResult>>(emptyList())
  override val searchResults: StateFlow<List<SearchResult>> = results

  /**
   * If the path no longer resolves to a file, the click does nothing.
   */
  override val onResultClick: (SearchResult) -> Unit = { result ->
    val file = LocalFileSystem.getInstance().findFileByPath(result.absoluteFilePath)
    if (file != null) FileEditorManager.getInstance(context.project).openTextEditor(OpenFileDescriptor(context.project, file), true)
  }

  override suspend fun handle(): Response = readAction {
    val query = args.query.lowercase()
    val excludes = AiExcludeService.getInstance(context.project)
    val found = mutableListOf<FoundPath>()
    val seen = HashSet<String>()
    fun visit(file: VirtualFile) {
      // The size check stops all further work once the cap is hit. The seen set stops a path from
      // being visited twice, for example under overlapping roots. An excluded directory returns
      // here, so its whole subtree is skipped.
      if (found.size >= maxResults || !seen.add(file.path) || excludes.isFileExcluded(file)) return
      ProgressManager.checkCanceled()
      // The match is made on the full absolute path. So a query of "src" matches every file below
      // a folder named src, including when that folder is an ancestor of the project.
      if (file.path.lowercase().contains(query)) {
        found.add(FoundPath(file.path, if (file.isDirectory) "directory" else null))
        val base = context.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
        // Falls back to the absolute path when the project has no base path or the file lies
        // outside it.
        val relative = base?.let { VfsUtilCore.getRelativePath(file, it) } ?: file.path
        results.value += SearchResult(file.isDirectory, file.path, relative)
      }
      if (file.isDirectory) file.children.forEach(::visit)
    }
    // The roots themselves are never tested, only what lies below them.
    ProjectRootManager.getInstance(context.project).contentRoots.forEach { root ->
      root.children.forEach(::visit)
    }
    Response.success(Gson().toJson(found))
  }
}
