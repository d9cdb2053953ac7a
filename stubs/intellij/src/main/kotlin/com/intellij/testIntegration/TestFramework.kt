// Stand-in for the IntelliJ Platform's com.intellij.testIntegration.TestFramework: a test framework (extension point
// `com.intellij.testFramework`) that tells a test class.
package com.intellij.testIntegration

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiClass

interface TestFramework {
  val name: String

  fun isTestClass(clazz: PsiClass): Boolean

  companion object {
    @JvmField val EXTENSION_NAME: ExtensionPointName<TestFramework> = ExtensionPointName.create("com.intellij.testFramework")
  }
}
