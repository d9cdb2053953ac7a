// Stand-in for com.android.utils.FileUtils.
package com.android.utils

import java.io.File
import java.nio.file.Files

object FileUtils {
  /** Whether both name the same file on disk (or, when either is missing, the same normalized path). */
  @JvmStatic
  fun isSameFile(file1: File, file2: File): Boolean =
    if (file1.exists() && file2.exists()) Files.isSameFile(file1.toPath(), file2.toPath())
    else file1.absoluteFile.toPath().normalize() == file2.absoluteFile.toPath().normalize()
}
