// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.ProblemsHolder: collects the problems an
// inspection reports on one file.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class ProblemsHolder(val file: PsiFile, val isOnTheFly: Boolean) {
  val project: Project
    get() = file.project

  val results = mutableListOf<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, description: String, type: ProblemHighlightType, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, description, type, fixes.toList())
  }
}
