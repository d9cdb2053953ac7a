// Stand-in for the IntelliJ Platform's com.intellij.psi.search.ScopeOptimizer.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

/** Narrows the scope in which usages of an element are searched; null offers no narrower scope. */
interface ScopeOptimizer {
  fun getRestrictedUseScope(element: PsiElement): SearchScope?
}
