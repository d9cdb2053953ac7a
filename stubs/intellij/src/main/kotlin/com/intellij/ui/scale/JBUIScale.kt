// Stand-in for the IntelliJ Platform's com.intellij.ui.scale.JBUIScale: Java's own HiDPI scaling is left to do the work.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(i: Int): Int = i

  @JvmStatic fun scale(f: Float): Float = f

  /** A font size for the user's scale (1 in this host). */
  @JvmStatic fun scaleFontSize(fontSize: Float): Int = Math.round(fontSize)
}
