// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.compiled.ClsCustomNavigationPolicy: where a compiled
// class navigates to (the `psi.clsCustomNavigationPolicy` extensions; null leaves it to the next one).
package com.intellij.psi.impl.compiled

import com.intellij.psi.PsiElement

interface ClsCustomNavigationPolicy {
  fun getNavigationElement(clsClass: ClsClassImpl): PsiElement? = null
}
