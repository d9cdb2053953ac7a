// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.CodeStyleManager: formats code. This host has no code
// style settings to format by, so code keeps the layout it was written with.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class CodeStyleManager private constructor(private val project: Project) {
  /** The element, formatted. */
  fun reformat(element: PsiElement): PsiElement = element

  /** Formats [startOffset] until [endOffset] of [file]. */
  fun reformatRange(file: PsiFile, startOffset: Int, endOffset: Int) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): CodeStyleManager = CodeStyleManager(project)
  }
}
