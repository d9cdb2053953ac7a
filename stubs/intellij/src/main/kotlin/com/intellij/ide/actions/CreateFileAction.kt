// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.CreateFileAction: only its MkDirs, which makes the
// folders a `a/b/Name.kt` file name names and gives the last one with the plain name.
package com.intellij.ide.actions

import com.intellij.psi.PsiDirectory
import com.intellij.util.IncorrectOperationException

class CreateFileAction private constructor() {
  class MkDirs(newName: String, directory: PsiDirectory) {
    @JvmField val newName: String
    @JvmField val directory: PsiDirectory

    init {
      val parts = newName.split('/', '\\').filter { it.isNotEmpty() }
      var folder = directory
      for (part in parts.dropLast(1)) {
        val child = folder.virtualFile.findChild(part) ?: folder.virtualFile.createChildDirectory(this, part)
        folder = com.intellij.psi.PsiManager.getInstance(directory.project).findDirectory(child)
          ?: throw IncorrectOperationException("Cannot create folder $part")
      }
      this.newName = parts.last()
      this.directory = folder
    }
  }
}
