// Stand-in for the IntelliJ Platform's com.intellij.psi.util.MethodSignatureUtil: comparisons of method signatures.
package com.intellij.psi.util

import com.intellij.psi.PsiMethod

object MethodSignatureUtil {
  /** Whether the two methods' parameter types are the same once their type arguments are dropped. */
  @JvmStatic
  fun areParametersErasureEqual(method1: PsiMethod, method2: PsiMethod): Boolean {
    fun erasures(method: PsiMethod) = method.parameterList.parameters.map { it.type.presentableText.replace(Regex("<.*>"), "") }
    return erasures(method1) == erasures(method2)
  }
}
