// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.SyntaxHighlighterFactory: a file's syntax
// highlighter, from the factory registered for the file's language.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class SyntaxHighlighterFactory {
  /** The highlighter of [virtualFile]'s text (extension `lang.syntaxHighlighterFactory`). */
  open fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter? = null

  companion object {
    private val factories = com.intellij.lang.LanguageExtension<SyntaxHighlighterFactory>("com.intellij.lang.syntaxHighlighterFactory")

    /** The highlighter that the `lang.syntaxHighlighterFactory` registered for the file type's language gives. */
    @JvmStatic
    fun getSyntaxHighlighter(fileType: FileType, project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter? =
      (fileType as? LanguageFileType)?.let { factories.forLanguage(it.language) }?.getSyntaxHighlighter(project, virtualFile)
  }
}
