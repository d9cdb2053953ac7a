// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.ProblemDescriptor: one problem an inspection found.
package com.intellij.codeInspection

import com.intellij.psi.PsiElement

class ProblemDescriptor(
  val psiElement: PsiElement?,
  val descriptionTemplate: String,
  val highlightType: ProblemHighlightType,
  val fixes: List<LocalQuickFix>,
)
