// Stand-in for the IntelliJ Platform's com.intellij.psi.util.isAncestor: whether an element holds another.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

/** Whether [element] is this one or lies inside it ([strict]: inside it only). */
fun PsiElement.isAncestor(element: PsiElement, strict: Boolean = false): Boolean =
  element.parents(!strict).any { it == this }
