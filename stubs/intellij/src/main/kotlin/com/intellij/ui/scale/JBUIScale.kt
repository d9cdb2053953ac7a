// Stand-in for the IntelliJ Platform's com.intellij.ui.scale.JBUIScale: Java's own HiDPI scaling is left to do the work.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(i: Int): Int = i

  @JvmStatic fun scale(f: Float): Float = f
}
