// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.LocalInspectionTool: an inspection of one file at a
// time; [inspect] runs its visitor over every element of the file, as the host's inspection pass does.
package com.intellij.codeInspection

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

abstract class LocalInspectionTool : InspectionProfileEntry() {
  open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {}

  /** The visitor of one pass ([session]); by default the one of [buildVisitor] without it. */
  open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession): PsiElementVisitor =
    buildVisitor(holder, isOnTheFly)

  /** The problems this inspection finds in [file]. */
  fun inspect(file: PsiFile, isOnTheFly: Boolean = true): List<ProblemDescriptor> {
    val holder = ProblemsHolder(file, isOnTheFly)
    val visitor = buildVisitor(holder, isOnTheFly, LocalInspectionToolSession(file))
    fun walk(element: PsiElement) {
      element.accept(visitor)
      element.children.forEach { walk(it) }
    }
    walk(file)
    return holder.results
  }
}
