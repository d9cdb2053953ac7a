// Stand-in for CIDR's com.jetbrains.cidr.lang.symbols.OCSymbol: a declared C/C++ name, with the file and offset of its
// declaration. Its PSI is located through the host's PsiManager (a C/C++ file's declarator at that offset).
package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.psi.OCDeclarator

open class OCSymbol(val name: String, val kind: OCSymbolKind, val containingFile: VirtualFile?, val offset: Int) {
  /** The declarator of the declaration, or null when the file's PSI has none there. */
  fun locateDefinition(project: Project): PsiElement? {
    val file = containingFile?.let { PsiManager.getInstance(project).findFile(it) } ?: return null
    return generateSequence(file.findElementAt(offset)) { it.parent }.firstOrNull { it is OCDeclarator }
  }

  override fun toString() = "$kind $name"
}
