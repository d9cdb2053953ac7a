// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.JavaProjectRootsUtil: whether a file lies outside
// the project's source roots.
package com.intellij.openapi.roots

import com.intellij.psi.PsiFile

object JavaProjectRootsUtil {
  @JvmStatic fun isOutsideJavaSourceRoot(psiFile: PsiFile?): Boolean {
    val file = psiFile?.virtualFile ?: return true
    return ProjectFileIndex.getInstance(psiFile.project).getSourceRootForFile(file) == null
  }
}
