// Stand-in for the IntelliJ Platform's com.intellij.util.system.CpuArch: the processor this runs on.
package com.intellij.util.system

object CpuArch {
  @JvmStatic
  fun isArm64(): Boolean = System.getProperty("os.arch").orEmpty().lowercase() in setOf("aarch64", "arm64")
}
