// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.LocalInspectionTool: an inspection of one file at a
// time; [inspect] runs its visitor over every element of the file, as the host's inspection pass does.
package com.intellij.codeInspection

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

abstract class LocalInspectionTool : InspectionProfileEntry() {
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor

  /** The problems this inspection finds in [file]. */
  fun inspect(file: PsiFile, isOnTheFly: Boolean = true): List<ProblemDescriptor> {
    val holder = ProblemsHolder(file, isOnTheFly)
    val visitor = buildVisitor(holder, isOnTheFly)
    fun walk(element: PsiElement) {
      element.accept(visitor)
      element.children.forEach { walk(it) }
    }
    walk(file)
    return holder.results
  }
}
