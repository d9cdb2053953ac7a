// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.FileUtil.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /** Copies the file or folder [from] to [to], replacing what is there. */
  @JvmStatic fun copyFileOrDir(from: File, to: File) {
    from.copyRecursively(to, overwrite = true)
  }

  /** Creates [dir] with its missing parents; whether it is a folder now. */
  @JvmStatic fun ensureExists(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

  /** Whether [ancestor] is [file] (unless [strict]) or a folder above it. */
  @JvmStatic
  fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
    val a = ancestor.absoluteFile.toPath().normalize()
    val f = file.absoluteFile.toPath().normalize()
    return f.startsWith(a) && !(strict && a == f)
  }

  /** [path] with '/' separators. */
  @JvmStatic
  fun toSystemIndependentName(path: String): String = FileUtilRt.toSystemIndependentName(path)

  /** Whether the path [ancestor] is [file] (unless [strict]) or a folder above it. */
  @JvmStatic
  fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean = isAncestor(File(ancestor), File(file), strict)

  @JvmStatic
  fun pathsEqual(path1: String?, path2: String?): Boolean =
    path1 == path2 || (path1 != null && path2 != null && File(path1).toPath().normalize() == File(path2).toPath().normalize())

  /** [path] without "." and ".." parts, with '/' separators. */
  @JvmStatic
  fun toCanonicalPath(path: String): String = toSystemIndependentName(File(path).toPath().normalize().toString())

  /** [path] with the user's home folder written as "~". */
  @JvmStatic
  fun getLocationRelativeToUserHome(path: String): String {
    val home = System.getProperty("user.home")
    return if (home != null && (path == home || path.startsWith(home + File.separator))) "~" + path.substring(home.length) else path
  }
}
