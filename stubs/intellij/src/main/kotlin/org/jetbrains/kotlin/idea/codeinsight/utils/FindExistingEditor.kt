// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.codeinsight.utils.findExistingEditor: the open editor of
// an element's file, if there is one.
package org.jetbrains.kotlin.idea.codeinsight.utils

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiElement

fun PsiElement.findExistingEditor(): Editor? {
  val file = containingFile?.virtualFile ?: return null
  return FileEditorManager.getInstance(project).selectedTextEditor?.takeIf { it.virtualFile == file }
}
