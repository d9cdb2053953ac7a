// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtilCore.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtilCore {
  /** Whether [path] is [ancestor] or lies below it (system-independent paths). */
  @JvmStatic
  fun isEqualOrAncestor(ancestor: String, path: String): Boolean {
    val a = ancestor.replace('\\', '/').trimEnd('/')
    val p = path.replace('\\', '/')
    return p == a || p.startsWith("$a/")
  }

  @JvmStatic
  fun loadText(file: VirtualFile): String = VfsUtil.loadText(file)

  /** The file's first [maxLength] characters. */
  @JvmStatic
  fun loadText(file: VirtualFile, maxLength: Int): String = VfsUtil.loadText(file).take(maxLength)

  @JvmStatic
  fun fileToUrl(file: File): String = VfsUtil.fileToUrl(file)

  @JvmStatic
  fun virtualToIoFile(file: VirtualFile): File = file.toNioPath().toFile()

  /** The VFS URL of the local path [path] ("file://" and the path with '/' separators). */
  @JvmStatic
  fun pathToUrl(path: String): String = "file://" + path.replace(File.separatorChar, '/')

  /** The local path of the VFS URL [url] (its "file://" taken off). */
  @JvmStatic
  fun urlToPath(url: String): String = url.removePrefix("file://")

  /** [file]'s path below [ancestor] with '/' separators, or null when it does not lie below it. */
  @JvmStatic
  fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
    val a = ancestor.toNioPath()
    val f = file.toNioPath()
    return if (f.startsWith(a)) a.relativize(f).toString().replace(File.separatorChar, '/') else null
  }

  /** Visits [file] and, while the visitor answers true for a folder, that folder's children, depth first. */
  @JvmStatic
  fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>): Boolean {
    if (visitor.visitFile(file) && file.isDirectory) file.children.forEach { visitChildrenRecursively(it, visitor) }
    return true
  }
}

