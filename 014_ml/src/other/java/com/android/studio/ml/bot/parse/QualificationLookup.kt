/*
 * Performs the qualification lookup as a function value for smartReadAction. It resolves the
 * context file pointer, asks the fixer for qualifications and packages, and returns null if the
 * file no longer exists.
 */
package com.android.studio.ml.bot.parse

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

internal class QualificationLookup(
  val contextFile: SmartPsiElementPointer<out PsiFile>,
  val fixer: JvmCodeFixer,
  val project: Project,
  val elements: List<SmartPsiElementPointer<*>>
) : () -> JvmCodeFixer.QualificationsAndPackages? {
  override operator fun invoke(): JvmCodeFixer.QualificationsAndPackages? {
    val contextPsiFile = contextFile.element ?: return null
    return fixer.getQualificationsAndPackages(
      project, contextPsiFile, elements
    )
  }
}
