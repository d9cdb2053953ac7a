package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * Answers a view_file_outline call: the file's classes and functions (found by their declaring keywords, as this
 * IDE's files are plain text) with their line ranges, the totals, and at offset 0 the file's content.
 */
class DefaultReadFileOutlineToolHandler(
  val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: ReadFileOutlineArgs,
) : ToolHandler {
  override suspend fun handle(): Response {
    val file = fileSystem.refreshAndFindFileByPath(args.absolutePath)
      ?: return Response.error("file not found", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    if (file.isDirectory) return Response.error("not a file: ${args.absolutePath}", Response.ToolExecutionStatus.ERROR_OCCURRED)
    if (readAction { AiExcludeService.getInstance(context.project).isFileExcluded(file) }) {
      return Response.error("file blocked by aiexclude", Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }
    return Response.success(outline(file.contentsToByteArray().decodeToString(), args.offset))
  }

  companion object {
    private val DECLARATION =
      Regex("""^(\s*)(?:[\w@]+\s+)*?(class|interface|object|enum|fun|def|void|static|public|private|protected)\b[^\n]*""")
    private const val MAX_ITEMS = 100
    private const val MAX_CONTENT = 30_000

    /** The outline of [text]: each declaration line with its line range (to the last line more indented than it). */
    fun outline(text: String, offset: Int): String {
      val lines = text.lines()
      val items = lines.withIndex().mapNotNull { (index, line) ->
        val match = DECLARATION.find(line) ?: return@mapNotNull null
        val indent = match.groupValues[1].length
        var end = index
        for (next in index + 1 until lines.size) {
          if (lines[next].isBlank()) continue
          if (lines[next].length - lines[next].trimStart().length <= indent) {
            if (lines[next].trim().startsWith("}") || lines[next].trim().startsWith(")")) end = next
            break
          }
          end = next
        }
        "${line.trim()} (lines ${index + 1}-${end + 1})"
      }
      return buildString {
        appendLine("Total lines: ${lines.size}")
        appendLine("Total outline items: ${items.size}")
        items.drop(offset).take(MAX_ITEMS).forEach { appendLine(it) }
        if (offset == 0) {
          appendLine()
          appendLine("File content:")
          append(if (text.length > MAX_CONTENT) text.take(MAX_CONTENT) + "\n<truncated>" else text)
        }
      }
    }
  }
}
