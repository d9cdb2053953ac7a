// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiParserFacade: white space and comments made from text.
package com.intellij.psi

import com.intellij.lang.java.JavaParserDefinition
import com.intellij.openapi.project.Project

class PsiParserFacade private constructor(private val project: Project) {
  fun createWhiteSpaceFromText(text: String): PsiElement = JavaParserDefinition.parsePiece(project, text)

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiParserFacade = PsiParserFacade(project)
  }
}
