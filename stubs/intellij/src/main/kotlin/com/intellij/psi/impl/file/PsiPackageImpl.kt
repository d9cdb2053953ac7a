// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.file.PsiPackageImpl: a package known by its name. This host
// builds no Java PSI, so a package's own files are none.
package com.intellij.psi.impl.file

import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiPackage
import com.intellij.psi.search.GlobalSearchScope

open class PsiPackageImpl(val manager: PsiManager, override val qualifiedName: String) : PsiPackage {
  open fun isValid(): Boolean = true

  open fun canNavigate(): Boolean = isValid()

  open fun getFiles(scope: GlobalSearchScope): Array<PsiFile> = PsiFile.EMPTY_ARRAY

  override fun equals(other: Any?) = other is PsiPackage && other.qualifiedName == qualifiedName
  override fun hashCode() = qualifiedName.hashCode()
  override fun toString() = "PsiPackage:$qualifiedName"
}
