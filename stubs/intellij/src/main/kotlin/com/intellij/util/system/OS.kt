// Stand-in for the IntelliJ Platform's com.intellij.util.system.OS: the operating system this runs on.
package com.intellij.util.system

enum class OS {
  Windows, macOS, Linux, FreeBSD, Other;

  companion object {
    @JvmField
    val CURRENT: OS = System.getProperty("os.name").orEmpty().lowercase().let { name ->
      when {
        name.startsWith("windows") -> Windows
        name.startsWith("mac") -> macOS
        name.startsWith("linux") -> Linux
        name.startsWith("freebsd") -> FreeBSD
        else -> Other
      }
    }
  }
}
