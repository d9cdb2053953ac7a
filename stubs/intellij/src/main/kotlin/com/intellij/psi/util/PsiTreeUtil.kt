// Stand-in for the IntelliJ Platform's com.intellij.psi.util.PsiTreeUtil: walks of a syntax tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace

object PsiTreeUtil {
  /** Every element under [element] (not itself) that is a [type], in document order. */
  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, type: Class<out T>): Collection<T> {
    val found = mutableListOf<T>()
    fun walk(e: PsiElement) {
      for (child in e.children) {
        if (type.isInstance(child)) found += type.cast(child)
        walk(child)
      }
    }
    element?.let(::walk)
    return found
  }

  /** The first leaf under [element] (or [element] itself when it has no children). */
  @JvmStatic
  fun getDeepestFirst(element: PsiElement): PsiElement {
    var e = element
    while (true) e = e.firstChild ?: return e
  }

  /** The nearest ancestor of [element] that is a [type]. */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>): T? {
    var e = element?.parent
    while (e != null) {
      if (type.isInstance(e)) return type.cast(e)
      e = e.parent
    }
    return null
  }

  /** [element] itself when it is a [type] and not [strict], else its nearest ancestor that is one. */
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean): T? =
    if (!strict && type.isInstance(element)) type.cast(element) else getParentOfType(element, type)

  /** The nearest element that holds both [a] and [b] (either of them, when one holds the other). */
  @JvmStatic
  fun findCommonParent(a: PsiElement, b: PsiElement): PsiElement? {
    val ancestors = generateSequence(a) { it.parent }.toSet()
    return generateSequence(b) { it.parent }.firstOrNull { it in ancestors }
  }

  /** The first element after [element] (its next sibling, or a following one) that is not white space. */
  @JvmStatic
  fun skipWhitespacesForward(element: PsiElement?): PsiElement? =
    generateSequence(element?.nextSibling) { it.nextSibling }.firstOrNull { it !is PsiWhiteSpace }

  /** The first sibling before [element] that is none of [types]. */
  @JvmStatic
  fun skipSiblingsBackward(element: PsiElement?, vararg types: Class<out PsiElement>): PsiElement? =
    generateSequence(element?.prevSibling) { it.prevSibling }.firstOrNull { e -> types.none { it.isInstance(e) } }

  /** The children of [element] of [type]. */
  @JvmStatic
  fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, type: Class<out T>): List<T> =
    element?.children.orEmpty().filter { type.isInstance(it) }.map { type.cast(it) }
}
