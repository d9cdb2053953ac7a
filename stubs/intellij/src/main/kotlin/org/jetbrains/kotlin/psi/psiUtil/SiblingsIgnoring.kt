// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil sibling helpers: the nearest sibling that is no
// white space (or comment), and the outermost ancestor inside a given one.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace

/** The nearest sibling before this element that is no white space (this element itself, if [withItself] and it is none). */
fun PsiElement.getPrevSiblingIgnoringWhitespace(withItself: Boolean = false): PsiElement? =
  generateSequence(if (withItself) this else prevSibling) { it.prevSibling }.firstOrNull { it !is PsiWhiteSpace }

/** The nearest sibling after this element that is neither white space nor a comment. */
fun PsiElement.getNextSiblingIgnoringWhitespaceAndComments(withItself: Boolean = false): PsiElement? =
  generateSequence(if (withItself) this else nextSibling) { it.nextSibling }.firstOrNull { it !is PsiWhiteSpace && it !is PsiComment }

/** This element's outermost ancestor (or itself) whose parent is [container]; null if it is not inside [container]. */
fun PsiElement.getOutermostParentContainedIn(container: PsiElement): PsiElement? =
  generateSequence(this) { it.parent }.firstOrNull { it.parent == container }
