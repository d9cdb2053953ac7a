// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElementFinder: finds classes and packages by name for the
// project's Java view (extension point com.intellij.java.elementFinder, one finder per project).
package com.intellij.psi

import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.psi.search.GlobalSearchScope

abstract class PsiElementFinder {
  abstract fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass?

  abstract fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass>

  open fun findPackage(qualifiedName: String): PsiPackage? = null

  /** The files of [psiPackage] in [scope] that this finder adds. */
  open fun getPackageFiles(psiPackage: PsiPackage, scope: GlobalSearchScope): Array<PsiFile> = PsiFile.EMPTY_ARRAY

  companion object {
    @JvmField
    val EP: ProjectExtensionPointName<PsiElementFinder> = ProjectExtensionPointName("com.intellij.java.elementFinder")
  }
}
