// Stand-in for the IntelliJ Platform's com.intellij.util.SystemProperties.
package com.intellij.util

object SystemProperties {
  @JvmStatic fun getUserName(): String = System.getProperty("user.name")

  @JvmStatic fun getUserHome(): String = System.getProperty("user.home")
}
