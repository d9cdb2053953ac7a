// Stand-in for the IntelliJ Platform's com.intellij.refactoring.util.CommonMoveClassesOrPackagesUtil: the source root
// a package goes to (the default one, else the first; no chooser is shown).
package com.intellij.refactoring.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.refactoring.PackageWrapper

object CommonMoveClassesOrPackagesUtil {
  @JvmStatic fun chooseSourceRoot(targetPackage: PackageWrapper, contentSourceRoots: List<VirtualFile>, initialDirectory: com.intellij.psi.PsiDirectory?): VirtualFile? =
    initialDirectory?.virtualFile ?: contentSourceRoots.firstOrNull()
}
