// Stand-in for the IntelliJ Platform's com.intellij.refactoring.suggested offsets of an element (startOffset, endOffset).
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
  get() = textRange.startOffset

val PsiElement.endOffset: Int
  get() = textRange.endOffset
