// Stand-in for the IntelliJ Platform's com.intellij.execution.junit.JUnitUtil: the JUnit test class and method around
// a Java element (a class with a method annotated @Test; that method).
package com.intellij.execution.junit

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil

object JUnitUtil {
  @JvmStatic
  fun getTestClass(element: PsiElement): PsiClass? =
    PsiTreeUtil.getParentOfType(element, PsiClass::class.java, false)?.takeIf { psiClass -> psiClass.methods.any { isTestMethod(it) } }

  @JvmStatic
  fun getTestMethod(element: PsiElement, checkAbstract: Boolean): PsiMethod? =
    PsiTreeUtil.getParentOfType(element, PsiMethod::class.java, false)
      ?.takeIf { isTestMethod(it) && !(checkAbstract && it.hasModifierProperty(com.intellij.psi.PsiModifier.ABSTRACT)) }

  private fun isTestMethod(method: PsiMethod): Boolean = method.text.trimStart().startsWith("@Test")
}
