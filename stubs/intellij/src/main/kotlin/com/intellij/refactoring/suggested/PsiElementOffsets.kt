// Stand-in for the IntelliJ Platform's com.intellij.refactoring.suggested offset of an element (startOffset).
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
  get() = textRange.startOffset
