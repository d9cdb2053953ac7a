// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScopesCore: the scope of one folder.
package com.intellij.psi.search

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory

object GlobalSearchScopesCore {
  /** The files in [directory] (and below it, when [withSubdirectories]). */
  class DirectoryScope(val directory: PsiDirectory, val withSubdirectories: Boolean) :
    GlobalSearchScope(directory.virtualFile.toNioPath().toAbsolutePath().normalize()) {
    override fun contains(file: VirtualFile): Boolean =
      if (withSubdirectories) super.contains(file) else file.parent == directory.virtualFile
  }

  @JvmStatic fun directoryScope(directory: PsiDirectory, withSubdirectories: Boolean): GlobalSearchScope =
    DirectoryScope(directory, withSubdirectories)
}
