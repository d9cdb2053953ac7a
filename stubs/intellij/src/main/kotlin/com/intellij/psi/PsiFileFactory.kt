// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFileFactory: a PSI file made from a text that no file on
// disk holds (parsed by its language's parser
// definition when one is registered, else plain text).
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

class PsiFileFactory private constructor(private val project: Project) {
  fun createFileFromText(name: String, fileType: FileType, text: CharSequence): PsiFile =
    checkNotNull(PsiManager.getInstance(project).findFile(LightVirtualFile(name, fileType, text)))

  /** A copy of a file of [language] holding [text]. */
  fun createFileFromText(language: Language, text: CharSequence): PsiFile =
    checkNotNull(PsiManager.getInstance(project).findFile(LightVirtualFile("dummy." + (language.associatedFileType?.defaultExtension ?: language.id.lowercase().ifEmpty { "txt" }), text.toString())))

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiFileFactory = PsiFileFactory(project)
  }
}
