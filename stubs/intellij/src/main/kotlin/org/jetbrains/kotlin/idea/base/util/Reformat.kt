// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.base.util.reformat: formats an element the plainest
// way: each line indented by four blanks per open brace or parenthesis, runs of blank lines made one, no blank line
// after an opening brace or before a closing one. Elements this host can't edit stay as they are.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory

fun PsiElement.reformat(canChangeWhiteSpacesOnly: Boolean = false) {
  val formatted = formatText(text)
  if (formatted == text) return
  val file = containingFile ?: return
  try {
    replace(PsiFileFactory.getInstance(project).createFileFromText(file.name, file.fileType, formatted))
  } catch (e: UnsupportedOperationException) {
    // A plain-text file of this host is not edited.
  }
}

private fun formatText(text: String): String {
  val out = mutableListOf<String>()
  var depth = 0
  for (raw in text.lines()) {
    val line = raw.trim()
    if (line.isEmpty()) {
      if (out.isNotEmpty() && out.last().isNotEmpty() && !out.last().endsWith("{")) out += ""
      continue
    }
    val code = line.replace(Regex("\"(\\\\.|[^\"\\\\])*\""), "\"\"").replace(Regex("`[^`]*`"), "``").substringBefore("//")
    val opens = code.count { it == '{' || it == '(' }
    val closes = code.count { it == '}' || it == ')' }
    val leadingCloses = code.takeWhile { it == '}' || it == ')' }.length
    if (leadingCloses > 0 && out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.size - 1)
    out += "    ".repeat((depth - leadingCloses).coerceAtLeast(0)) + line
    depth = (depth + opens - closes).coerceAtLeast(0)
  }
  return out.joinToString("\n").trimEnd() + "\n"
}
