// Stand-in for the IntelliJ Platform's com.intellij.ide.fileTemplates.FileTemplateUtil: writes a file from a template
// (its text with the properties and `NAME` filled in) into a folder and gives its PSI.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.util.IncorrectOperationException
import java.util.Properties

object FileTemplateUtil {
  @JvmStatic
  fun createFromTemplate(template: FileTemplate, fileName: String, props: Properties?, directory: PsiDirectory): PsiElement {
    val name = if (fileName.contains('.')) fileName else "$fileName.${template.extension}"
    val properties = Properties().apply {
      props?.let { putAll(it) }
      putIfAbsent("NAME", name.substringBeforeLast('.'))
      putIfAbsent("PACKAGE_NAME_LINE", "")
    }
    val path = directory.virtualFile.toNioPath().resolve(name)
    if (java.nio.file.Files.exists(path)) throw IncorrectOperationException("File $name already exists")
    java.nio.file.Files.writeString(path, template.getText(properties))
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: throw IncorrectOperationException("Cannot create $path")
    return PsiManager.getInstance(directory.project).findFile(file) ?: throw IncorrectOperationException("Cannot read $path")
  }
}
