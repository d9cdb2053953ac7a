// Stand-in for the IntelliJ Platform's com.intellij.psi.util.parentOfTypes: the nearest ancestor of one of some types.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import kotlin.reflect.KClass

/** The nearest ancestor (or the element itself, if [withSelf]) that is one of [classes]. */
fun <T : PsiElement> PsiElement.parentOfTypes(vararg classes: KClass<out T>, withSelf: Boolean = false): T? {
  @Suppress("UNCHECKED_CAST")
  return parents(withSelf).firstOrNull { e -> classes.any { it.isInstance(e) } } as T?
}
