// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs file helpers (VirtualFileUtil.kt): find a child,
// creating it when it is missing.
package com.intellij.openapi.vfs

import java.io.IOException
import java.nio.file.Files

fun VirtualFile.findOrCreateFile(relativePath: String): VirtualFile {
  val file = toNioPath().resolve(relativePath)
  if (!Files.exists(file)) {
    Files.createDirectories(file.parent)
    Files.createFile(file)
  }
  return LocalFileSystem.getInstance().findFileByNioFile(file) ?: throw IOException("Cannot create $file")
}

fun VirtualFile.findOrCreateDirectory(relativePath: String): VirtualFile {
  val dir = Files.createDirectories(toNioPath().resolve(relativePath))
  return LocalFileSystem.getInstance().findFileByNioFile(dir) ?: throw IOException("Cannot create $dir")
}

/** Whether this is a file rather than a folder. */
val VirtualFile.isFile: Boolean
  get() = !isDirectory

/** The PSI of this file in [project]. */
fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
  com.intellij.psi.PsiManager.getInstance(project).findFile(this)

/** The helpers above as calls. */
object VirtualFileUtil {
  @JvmStatic
  fun findPsiFile(file: VirtualFile, project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? = file.findPsiFile(project)

  @JvmStatic
  fun readText(file: VirtualFile): String = file.readText()
}

/** The file's path on disk, or null for a file that has none. */
fun VirtualFile.toNioPathOrNull(): java.nio.file.Path? = runCatching { toNioPath() }.getOrNull()

/** This file's document (null for a folder or a binary file). */
fun VirtualFile.findDocument(): com.intellij.openapi.editor.Document? =
  com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(this)
