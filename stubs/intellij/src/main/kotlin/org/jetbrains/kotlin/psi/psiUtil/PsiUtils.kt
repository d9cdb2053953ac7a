// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil helpers: an element's end offset and its parents.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement

/** The offset just after the element in its file. */
val PsiElement.endOffset: Int
  get() = textRange.endOffset

/** The element's parent, its parent's parent, ... up to the file. */
val PsiElement.parents: Sequence<PsiElement>
  get() = generateSequence(parent) { it.parent }
