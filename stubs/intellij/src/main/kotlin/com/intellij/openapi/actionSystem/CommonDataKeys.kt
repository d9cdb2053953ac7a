// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.CommonDataKeys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Keys whose names a DataContext answers with the project, editor, caret, file or element.
 */
open class CommonDataKeys {
  companion object {
    @JvmField
    val PROJECT: DataKey<Project> = DataKey.create("project")

    @JvmField
    val EDITOR: DataKey<Editor> = DataKey.create("editor")

    @JvmField
    val PSI_FILE: DataKey<com.intellij.psi.PsiFile> = DataKey.create("psi.File")

    @JvmField
    val PSI_ELEMENT: DataKey<com.intellij.psi.PsiElement> = DataKey.create("psi.Element")

    @JvmField
    val CARET: DataKey<com.intellij.openapi.editor.Caret> = DataKey.create("caret")

    @JvmField
    val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  }
}
