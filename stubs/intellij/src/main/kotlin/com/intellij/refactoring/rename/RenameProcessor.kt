// Stand-in for the IntelliJ Platform's com.intellij.refactoring.rename.RenameProcessor: renames a declaration to a new
// name (handed on to PsiElementRenameHandler, which writes the new name over the old ones).
package com.intellij.refactoring.rename

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class RenameProcessor(
  private val project: Project,
  private val element: PsiElement,
  private val newName: String,
  private val searchInComments: Boolean,
  private val searchTextOccurrences: Boolean,
) {
  fun run() = PsiElementRenameHandler.rename(element, project, element, null, newName)
}
