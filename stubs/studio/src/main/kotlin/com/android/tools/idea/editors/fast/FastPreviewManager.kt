// Stand-in for the host's FastPreviewManager: the previews' fast compiler. The host compiles the file with the Kotlin
// daemon; this stand-in has no compiler: it checks that the file's brackets, braces, parentheses and strings close, and
// on success hands out an empty output folder for the file's classes.
package com.android.tools.idea.editors.fast

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.nio.file.Files

class FastPreviewManager private constructor() {
  /** Compiles [file] for [buildTargetReference]: the result and the folder holding the output. */
  suspend fun compileRequest(file: PsiFile, buildTargetReference: BuildTargetReference): Pair<CompilationResult, String> {
    val text = readAction { file.text }
    val problem = unclosed(text)
    val result = if (problem == null) CompilationResult.Success else CompilationResult.CompilationError("${file.name}: $problem")
    return result to Files.createTempDirectory("fast-preview").toString()
  }

  /** Where [text]'s first bracket or string does not close, or null. */
  private fun unclosed(text: String): String? {
    val open = ArrayDeque<Pair<Char, Int>>()
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
        text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) return "comment not closed" else it + 1 }
        c == '"' -> {
          val raw = text.startsWith("\"\"\"", i)
          val end = if (raw) text.indexOf("\"\"\"", i + 3) else Regex("(?<!\\\\)\"").find(text, i + 1)?.range?.first ?: -1
          if (end < 0 || (!raw && text.substring(i, end).contains('\n'))) return "string not closed at line ${line(text, i)}"
          i = if (raw) end + 2 else end
        }
        c in "([{" -> open.addLast(c to i)
        c in ")]}" -> {
          val (o, at) = open.removeLastOrNull() ?: return "unexpected '$c' at line ${line(text, i)}"
          if ("([{".indexOf(o) != ")]}".indexOf(c)) return "'$o' at line ${line(text, at)} closed by '$c' at line ${line(text, i)}"
        }
      }
      i++
    }
    return open.lastOrNull()?.let { (o, at) -> "'$o' at line ${line(text, at)} not closed" }
  }

  private fun line(text: String, offset: Int) = text.substring(0, offset).count { it == '\n' } + 1

  companion object {
    private val instance = FastPreviewManager()

    @JvmStatic fun getInstance(project: Project): FastPreviewManager = instance
  }
}
