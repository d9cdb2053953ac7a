// Stand-in for the IntelliJ Platform's com.intellij.psi.util.InheritanceUtil: whether a class or type extends a class.
package com.intellij.psi.util

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType

object InheritanceUtil {
  /** Whether [type] names the class [baseClassName] (a qualified name) or one extending it. */
  @JvmStatic
  fun isInheritor(type: PsiType?, baseClassName: String): Boolean =
    isInheritor((type as? PsiClassType)?.resolve(), baseClassName)

  /** Whether [psiClass] is the class [baseClassName] (a qualified name) or extends it. */
  @JvmStatic
  fun isInheritor(psiClass: PsiClass?, baseClassName: String): Boolean =
    generateSequence(psiClass) { it.superClass }.take(100).any { it.qualifiedName == baseClassName }
}
