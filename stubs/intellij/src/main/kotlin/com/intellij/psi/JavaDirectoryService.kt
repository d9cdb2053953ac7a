// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaDirectoryService: the Java package a folder stands for,
// named by its path below the source root that holds it.
package com.intellij.psi

import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.impl.file.PsiPackageImpl

class JavaDirectoryService private constructor() {
  fun getPackage(dir: PsiDirectory?): PsiPackage? {
    val folder = dir?.virtualFile ?: return null
    val root = ProjectFileIndex.getInstance(dir.project).getSourceRootForFile(folder) ?: return null
    val relative = root.toNioPath().relativize(folder.toNioPath()).joinToString(".")
    return PsiPackageImpl(PsiManager.getInstance(dir.project), relative)
  }

  companion object {
    private val instance = JavaDirectoryService()

    @JvmStatic fun getInstance(): JavaDirectoryService = instance
  }
}
