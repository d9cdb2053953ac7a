// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBUI: sizes are left to Java's own HiDPI scaling.
package com.intellij.util.ui

object JBUI {
  /** [i] unscaled pixels in this host's pixels; Java 9+ scales the whole UI itself, so they are the same. */
  @JvmStatic
  fun scale(i: Int): Int = i
}
