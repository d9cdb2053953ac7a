// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.JavaCodeStyleSettings: the default settings (test
// classes are named with the suffix "Test").
package com.intellij.psi.codeStyle

import com.intellij.psi.PsiFile

class JavaCodeStyleSettings private constructor() {
  @JvmField var TEST_NAME_PREFIX: String = ""
  @JvmField var TEST_NAME_SUFFIX: String = "Test"

  companion object {
    @JvmStatic fun getInstance(file: PsiFile): JavaCodeStyleSettings = JavaCodeStyleSettings()
  }
}
