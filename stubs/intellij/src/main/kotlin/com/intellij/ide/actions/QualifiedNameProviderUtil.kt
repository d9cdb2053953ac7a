// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.QualifiedNameProviderUtil: an element's fully
// qualified name (here: a file's path, or null for elements of plain-text files).
package com.intellij.ide.actions

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object QualifiedNameProviderUtil {
  @JvmStatic
  fun getQualifiedName(element: PsiElement): String? = (element as? PsiFile)?.virtualFile?.path
}
