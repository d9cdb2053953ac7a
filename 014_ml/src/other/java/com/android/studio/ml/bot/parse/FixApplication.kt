/*
 * Turns stored smart pointers back into live PSI and passes them to the fixer's doFixes, as a
 * function value that runs inside the write command. It returns null if the context file is gone.
 * Pointers whose elements were invalidated are dropped from both the element list and the
 * qualification map.
 */
package com.android.studio.ml.bot.parse

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

internal class FixApplication(
  val contextFile: SmartPsiElementPointer<out PsiFile>,
  val elements: List<SmartPsiElementPointer<*>>,
  val rightQualifications: Map<SmartPsiElementPointer<*>, JvmCodeFixer.QualificationEntry>,
  private val fixer: JvmCodeFixer,
  private val project: Project,
  private val addedImports: Set<String>
): () -> CodeFixer.FixResult?{
  override operator fun invoke(): CodeFixer.FixResult? {
    val contextPsiFile = contextFile.element ?: return null
    val finalElements = elements.mapNotNull { e ->
      val element = e.element ?: return@mapNotNull null
      element
    }
    // A qualification keyed by a dead pointer is skipped instead of failing the whole fix.
    val finalQualifications = rightQualifications.entries.mapNotNull { entry: Map.Entry<SmartPsiElementPointer<*>, JvmCodeFixer.QualificationEntry> ->
      val element =
        entry.key.element ?: return@mapNotNull null
      element to entry.value
    }.toMap()
    return fixer.doFixes(
      project,
      contextPsiFile,
      finalElements, finalQualifications, addedImports
    )
  }
}
