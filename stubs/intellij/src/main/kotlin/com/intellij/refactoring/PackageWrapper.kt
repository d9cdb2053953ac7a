// Stand-in for the IntelliJ Platform's com.intellij.refactoring.PackageWrapper: a package by name, which may not exist
// yet, with the folders that hold it under the source roots.
package com.intellij.refactoring

import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager

class PackageWrapper(val manager: PsiManager, val qualifiedName: String) {
  /** The path of the package's folder below a source root. */
  val relativePath: String
    get() = qualifiedName.replace('.', '/')

  /** The existing folders of the package (this host looks none up: the caller chooses among the source roots). */
  val directories: Array<PsiDirectory>
    get() = emptyArray()
}
