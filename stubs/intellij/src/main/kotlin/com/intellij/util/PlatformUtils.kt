// Stand-in for the IntelliJ Platform's com.intellij.util.PlatformUtils: the platform prefix, from idea.platform.prefix.
package com.intellij.util

object PlatformUtils {
  @JvmStatic fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "idea")
}
