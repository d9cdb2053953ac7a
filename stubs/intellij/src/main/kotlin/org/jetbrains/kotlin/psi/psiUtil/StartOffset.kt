// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil.startOffset: where an element starts in its file.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
  get() = textRange.startOffset
