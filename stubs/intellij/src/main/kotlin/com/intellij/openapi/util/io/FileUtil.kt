// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.FileUtil.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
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
}
