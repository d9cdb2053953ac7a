package com.android.tools.ndk

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** Facts about the project's native (NDK) code. */
object NdkHelper {
  private val nativeExtensions = setOf("c", "cc", "cpp", "cxx", "h", "hh", "hpp")

  /** Whether the project holds C/C++ sources (hidden folders left out). */
  @JvmStatic
  fun isNdkProject(project: Project): Boolean {
    val base = project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return false
    return Files.walk(base).use { paths ->
      paths.anyMatch { path ->
        base.relativize(path).none { it.toString().startsWith(".") } &&
        Files.isRegularFile(path) && path.fileName.toString().substringAfterLast('.') in nativeExtensions
      }
    }
  }
}
