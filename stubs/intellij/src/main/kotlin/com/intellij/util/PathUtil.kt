// Stand-in for the IntelliJ Platform's com.intellij.util.PathUtil: path spelling helpers.
package com.intellij.util

object PathUtil {
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar)
}
