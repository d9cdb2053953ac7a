// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.FileUtilRt.
package com.intellij.openapi.util.io

object FileUtilRt {
  /** Files larger than this (20 MB) are not loaded whole. */
  const val LARGE_FOR_CONTENT_LOADING: Int = 20 * 1024 * 1024

  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
