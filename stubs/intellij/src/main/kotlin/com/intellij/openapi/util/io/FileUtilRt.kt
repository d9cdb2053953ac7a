// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.FileUtilRt.
package com.intellij.openapi.util.io

object FileUtilRt {
  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
