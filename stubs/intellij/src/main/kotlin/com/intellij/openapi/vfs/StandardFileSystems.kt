// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.StandardFileSystems.
package com.intellij.openapi.vfs

object StandardFileSystems {
  @JvmStatic
  fun local(): LocalFileSystem = LocalFileSystem.getInstance()
}
