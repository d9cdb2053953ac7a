/*
 * Turns a VirtualFile into a timeline attachment: a Folder for directories and a TextFile
 * otherwise. The path is made relative to the project base, and the icon is looked up from the
 * file's PSI element. PSI lookups and icon resolution each run inside read actions, and with a
 * null project the icon is null.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.util.getIconInfoOrNull
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** Converts a [VirtualFile] to a [ContextDrawerAttachment], resolving its icon from PSI. */
internal fun VirtualFile.toContextDrawerAttachment(project: Project?, moduleName: String?, attachedByUser: Boolean) : ContextDrawerAttachment {
  // With no project or base path the prefix is empty, so relativePath stays the full path; base
  // "/p" and path "/p/app/A.kt" give "/app/A.kt".
  val projectBasePath = project?.basePath ?: ""

  val relativePath = path.removePrefix(projectBasePath)
  if (isDirectory) {
    val psiDirectory: PsiDirectory? = runReadAction {
      project?.let { PsiManager.getInstance(it).findDirectory(this) }
    }
    // Folders always get isFileFromContext true, while text files take attachedByUser.
    return Attachment.Folder(
      path = this.toNioPath(),
      isFileFromContext = true,
      relativePath = relativePath,
      moduleName = moduleName,
      icon = runReadAction { psiDirectory?.let { getIconInfoOrNull(it) } },
    )
  } else {
    val psiFile: PsiFile? = runReadAction {
      project?.let { PsiManager.getInstance(it).findFile(this@toContextDrawerAttachment) }
    }

    return Attachment.TextFile(
      path = this.toNioPath(),
      isFileFromContext = attachedByUser,
      relativePath = relativePath,
      moduleName = moduleName,
      icon = runReadAction { psiFile?.let { getIconInfoOrNull(it) } },
    )
  }
}
