// Stand-in for the IntelliJ Platform's com.intellij.util.PsiNavigateUtil: opens an element's file at the element.
package com.intellij.util

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement

object PsiNavigateUtil {
  @JvmStatic
  fun navigate(element: PsiElement?) {
    val file = element?.containingFile?.virtualFile ?: return
    FileEditorManager.getInstance(element.project).openTextEditor(OpenFileDescriptor(element.project, file, element.textOffset), true)
  }
}
