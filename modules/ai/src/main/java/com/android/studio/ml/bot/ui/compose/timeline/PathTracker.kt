package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import java.util.concurrent.ConcurrentHashMap

/** The files a response has named so far (the files its tool calls changed), so that the text after can link to them. */
class PathTracker {
  private val urlsByPath = ConcurrentHashMap<String, String>()

  /** Tracks the files [chunk] names. */
  fun recognizePaths(chunk: ComposeChunk) {
    val files =
      when (chunk) {
        is ComposeChunk.ToolCall<*> -> chunk.fileChanges.map { it.file }
        is ComposeChunk.ToolCallResponse -> chunk.fileChanges.map { it.file } + chunk.changedFiles
        else -> return
      }
    for (file in files) urlsByPath[file.path] = file.toNioPath().toUri().toString()
  }

  /** The link of a tracked file, named by its full path or by its path in [project]. */
  fun urlOf(path: String, project: Project): String? =
    urlsByPath[path] ?: project.guessProjectDir()?.findFileByRelativePath(path)?.let { urlsByPath[it.path] }
}

/**
 * [markdown] followed by [nextChunk], where each inline code span that is exactly a path [pathTracker] knows becomes a
 * link to that file. Text already linked stays as it is, so the result can be linked again.
 */
fun linkifyMarkdown(markdown: String, nextChunk: String = "", project: Project, pathTracker: PathTracker): String =
  INLINE_CODE.replace(markdown + nextChunk) { match ->
    val path = match.groupValues[1]
    if (path.isEmpty()) match.value else pathTracker.urlOf(path, project)?.let { "[$path]($it)" } ?: match.value
  }

private val INLINE_CODE = Regex("\\[[^\\]\\n]*\\]\\([^)\\n]*\\)|`([^`\\n]+)`")
