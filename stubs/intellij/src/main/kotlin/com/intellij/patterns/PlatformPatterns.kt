// Stand-in for the IntelliJ Platform's com.intellij.patterns.PlatformPatterns: element patterns (here: by class).
package com.intellij.patterns

import com.intellij.psi.PsiElement

object PlatformPatterns {
  /** Elements of [aClass]. */
  @JvmStatic
  fun <T : PsiElement> psiElement(aClass: Class<T>): ElementPattern<T> = object : ElementPattern<T> {
    override fun accepts(o: Any?) = aClass.isInstance(o)
  }
}
