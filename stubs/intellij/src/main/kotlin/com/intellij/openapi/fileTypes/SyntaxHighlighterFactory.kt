// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.SyntaxHighlighterFactory: a file's syntax
// highlighter. This host colours no editor and its languages register no highlighters, so there is none.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class SyntaxHighlighterFactory {
  /** The highlighter of [virtualFile]'s text (extension `lang.syntaxHighlighterFactory`). */
  open fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter? = null

  companion object {
    @JvmStatic
    fun getSyntaxHighlighter(fileType: FileType, project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter? = null
  }
}
