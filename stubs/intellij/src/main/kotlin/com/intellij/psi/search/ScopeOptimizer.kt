// Stand-in for the IntelliJ Platform's com.intellij.psi.search.ScopeOptimizer (extension `useScopeOptimizer`):
// narrows where an element's uses are searched.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

interface ScopeOptimizer {
  /** A scope the element's uses lie in, or null to leave the search as it is. */
  fun getRestrictedUseScope(element: PsiElement): SearchScope?
}
