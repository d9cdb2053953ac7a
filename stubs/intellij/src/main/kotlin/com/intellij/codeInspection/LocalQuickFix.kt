// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.LocalQuickFix: a fix offered with a problem.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project

interface LocalQuickFix {
  fun getName(): String = getFamilyName()

  fun getFamilyName(): String

  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}
