// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.CreateFileFromTemplateAction: writes a new file from a
// template into a folder and opens it if asked.
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile

object CreateFileFromTemplateAction {
  @JvmStatic
  fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory, defaultTemplateProperty: String?, openFile: Boolean): PsiFile? {
    val file = FileTemplateUtil.createFromTemplate(template, name, null, dir) as? PsiFile ?: return null
    if (openFile) file.virtualFile?.let { FileEditorManager.getInstance(dir.project).openFile(it, true) }
    return file
  }
}
