// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.source.codeStyle.ImportHelper: whether a Java file
// imports a class (by name or by its package's `*`).
package com.intellij.psi.impl.source.codeStyle

import com.intellij.psi.PsiJavaFile

object ImportHelper {
  @JvmStatic fun isAlreadyImported(file: PsiJavaFile, fullyQualifiedName: String): Boolean {
    val imports = Regex("""^\s*import\s+([\w.*]+)\s*;""", RegexOption.MULTILINE).findAll(file.text).map { it.groupValues[1] }
    return imports.any { it == fullyQualifiedName || it == fullyQualifiedName.substringBeforeLast('.') + ".*" }
  }
}
