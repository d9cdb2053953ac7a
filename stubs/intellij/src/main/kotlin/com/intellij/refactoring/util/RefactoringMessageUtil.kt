// Stand-in for the IntelliJ Platform's com.intellij.refactoring.util.RefactoringMessageUtil: why a class can't be
// created in a folder (a Java or Kotlin file of its name is there), or null.
package com.intellij.refactoring.util

import com.intellij.psi.PsiDirectory

object RefactoringMessageUtil {
  @JvmStatic fun checkCanCreateClass(destinationDirectory: PsiDirectory, className: String): String? {
    val existing = listOf("java", "kt").firstNotNullOfOrNull { destinationDirectory.virtualFile.findChild("$className.$it") }
      ?: return null
    return "Class $className already exists in ${destinationDirectory.virtualFile.path}" +
      if (existing.isWritable) "" else " and cannot be written"
  }
}
