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
