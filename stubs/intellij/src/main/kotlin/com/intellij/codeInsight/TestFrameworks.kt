// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.TestFrameworks: the registered test framework that
// takes a class for a test class.
package com.intellij.codeInsight

import com.intellij.psi.PsiClass
import com.intellij.testIntegration.TestFramework

object TestFrameworks {
  @JvmStatic fun detectFramework(psiClass: PsiClass): TestFramework? =
    TestFramework.EXTENSION_NAME.extensionList.firstOrNull { it.isTestClass(psiClass) }
}
