// Stand-in for the IntelliJ Platform's com.intellij.psi.util tree helpers (PsiTreeUtilKt): an element's ancestors.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

/** The element's ancestors, nearest first, starting with the element itself when [withSelf]. */
fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> =
  generateSequence(if (withSelf) this else parent) { it.parent }
