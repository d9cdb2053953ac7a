// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.SystemInfo: the operating system, from os.name and os.arch.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val OS_NAME: String = System.getProperty("os.name")
  @JvmField val OS_ARCH: String = System.getProperty("os.arch")
  @JvmField val isWindows: Boolean = OS_NAME.startsWith("Windows")
  @JvmField val isMac: Boolean = OS_NAME.startsWith("Mac")
  @JvmField val isLinux: Boolean = OS_NAME.startsWith("Linux")
}
