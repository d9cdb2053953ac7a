// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil descendant searches: the elements of a type inside
// an element.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement

/** The elements of type [T] inside this one (this one left out), in the tree's order. */
inline fun <reified T : PsiElement> PsiElement.collectDescendantsOfType(noinline predicate: (T) -> Boolean = { true }): List<T> =
  collectDescendants(this, T::class.java, predicate)

/** The first element of type [T] inside this one. */
inline fun <reified T : PsiElement> PsiElement.findDescendantOfType(noinline predicate: (T) -> Boolean = { true }): T? =
  collectDescendantsOfType(predicate).firstOrNull()

@PublishedApi
internal fun <T : PsiElement> collectDescendants(root: PsiElement, type: Class<T>, predicate: (T) -> Boolean): List<T> {
  val result = mutableListOf<T>()
  fun walk(e: PsiElement) {
    for (c in e.children) {
      if (type.isInstance(c) && predicate(type.cast(c))) result += type.cast(c)
      walk(c)
    }
  }
  walk(root)
  return result
}
