// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNameHelper: whether a text is a Java identifier.
package com.intellij.psi

import com.intellij.openapi.project.Project
import javax.lang.model.SourceVersion

class PsiNameHelper private constructor() {
  fun isIdentifier(text: String?): Boolean = text != null && SourceVersion.isIdentifier(text) && !SourceVersion.isKeyword(text)

  companion object {
    private val instance = PsiNameHelper()

    @JvmStatic fun getInstance(project: Project): PsiNameHelper = instance
  }
}
