// Stand-in for the IntelliJ Platform's com.intellij.refactoring.rename.RenamePsiElementProcessor: a
// `com.intellij.renamePsiElementProcessor` extension, which adds the elements to rename along with a declaration.
package com.intellij.refactoring.rename

import com.intellij.psi.PsiElement

abstract class RenamePsiElementProcessor {
  abstract fun canProcessElement(element: PsiElement): Boolean

  /** Puts each other element to rename when [element] is renamed to [newName] into [allRenames], with its new name. */
  open fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>) {}
}
