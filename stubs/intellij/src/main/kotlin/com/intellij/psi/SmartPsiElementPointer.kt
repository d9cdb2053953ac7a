// Stand-in for the IntelliJ Platform's com.intellij.psi.SmartPsiElementPointer: a reference to a syntax element that
// outlives edits (this host's trees are not reparsed in place, so it holds the element).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class SmartPsiElementPointer<E : PsiElement> internal constructor(private val target: E, val project: Project) {
  /** The element while it is valid, else null. */
  val element: E?
    get() = target.takeIf { it.isValid }

  val virtualFile: VirtualFile?
    get() = target.containingFile?.virtualFile

  val containingFile: PsiFile?
    get() = target.containingFile

  /** Where the element stands in its file now, while it is valid. */
  val range: com.intellij.openapi.util.TextRange?
    get() = target.takeIf { it.isValid }?.textRange
}
