// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.source.codeStyle.CodeStyleSettingsLoader: reads a code
// style scheme file.
package com.intellij.psi.impl.source.codeStyle

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.codeStyle.CodeStyleSettings

open class CodeStyleSettingsLoader {
  fun loadSettings(file: VirtualFile): CodeStyleSettings = CodeStyleSettings(file.readText())
}
