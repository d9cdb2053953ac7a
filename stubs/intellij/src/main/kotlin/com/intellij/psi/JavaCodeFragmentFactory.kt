// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaCodeFragmentFactory: Java statements or class members
// parsed apart from any file (by this host's Java parser definition; what is not one of them is an error element).
package com.intellij.psi

import com.intellij.lang.java.JavaParserDefinition
import com.intellij.openapi.project.Project

class JavaCodeFragmentFactory private constructor(private val project: Project) {
  fun createCodeBlockCodeFragment(text: String, context: PsiElement?, isPhysical: Boolean): JavaCodeFragment =
    JavaParserDefinition.parseFragment(project, text, statements = true)

  fun createMemberCodeFragment(text: String, context: PsiElement?, isPhysical: Boolean): JavaCodeFragment =
    JavaParserDefinition.parseFragment(project, text, statements = false)

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaCodeFragmentFactory = JavaCodeFragmentFactory(project)
  }
}
