// Stand-in for CIDR's com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil: edits of a C/C++ file's text through
// its document.
package com.jetbrains.cidr.lang.refactoring.util

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object OCChangeUtil {
  /** Replaces [length] characters at [start] of [file] with [text]. */
  @JvmStatic
  fun changeText(project: Project, file: PsiFile?, start: Int, length: Int, text: String, reformat: Boolean) {
    val document = file?.fileDocument ?: return
    WriteCommandAction.runWriteCommandAction(project) { document.replaceString(start, start + length, text) }
  }

  /** Deletes [element]'s text, with the comma that separates it from its neighbour in a list. */
  @JvmStatic
  fun delete(element: PsiElement) {
    val file = element.containingFile ?: return
    val text = file.fileDocument.text
    var start = element.textRange.startOffset
    var end = element.textRange.endOffset
    val before = text.substring(0, start).trimEnd()
    if (before.endsWith(",")) start = before.length - 1 else text.substring(end).let { rest ->
      if (rest.trimStart().startsWith(",")) end += rest.length - rest.trimStart().length + 1
    }
    file.fileDocument.replaceString(start, end, "")
  }
}
