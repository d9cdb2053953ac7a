/*
 * Searches the project's content roots for files that have a line matching a regular expression,
 * and returns one hit per file as JSON. The outer handle() checks that the pattern compiles. The
 * open handle(pattern) then walks the tree inside a read action.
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
import com.intellij.openapi.vfs.VirtualFile

/**
 * Handles a call of [GrepTool]: the project's text files with a line matching the pattern, at most
 * [maxResults], each with its first matching line cut to [maxSnippetLength] characters.
 */
open class GrepFilesToolHandler(
  val context: ToolContext,
  val args: GrepToolArgs,
  val maxResults: Int,
  val maxSnippetLength: Int,
) : ToolHandler {
  override suspend fun handle(): Response {
    // A pattern that does not compile becomes an error response here, before any file is read.
    val regex =
      try {
        Regex(args.pattern)
      } catch (e: IllegalArgumentException) {
        return Response(error = "invalid regular expression: ${e.message}")
      }
    return Response.success(Gson().toJson(handle(regex.pattern)))
  }

  /** The files whose text matches [pattern], in project order. */
  open suspend fun handle(pattern: String): Collection<GrepToolResult> = readAction {
    val regex = Regex(pattern)
    val excludes = AiExcludeService.getInstance(context.project)
    val found = LinkedHashMap<String, GrepToolResult>()
    fun visit(file: VirtualFile) {
      // The path check keeps a file reached from two roots from being counted twice. An excluded
      // folder is skipped as a whole.
      if (found.size >= maxResults || found.containsKey(file.path) || excludes.isFileExcluded(file)) return
      ProgressManager.checkCanceled()
      if (file.isDirectory) {
        file.children.forEach(::visit)
        return
      }
      val text = runCatching { String(file.contentsToByteArray(), Charsets.UTF_8) }.getOrNull() ?: return
      // A NUL character is taken to mean a binary file, which is skipped.
      if (text.indexOf('\u0000') >= 0) return
      val line = text.lineSequence().firstOrNull { regex.containsMatchIn(it) } ?: return
      found[file.path] = GrepToolResult(file.path, line.trim().take(maxSnippetLength))
    }
    ProjectRootManager.getInstance(context.project).contentRoots.forEach(::visit)
    // LinkedHashMap keeps the files in the order they were visited.
    found.values
  }
}
