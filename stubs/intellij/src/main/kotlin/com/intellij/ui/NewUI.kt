// Stand-in for the IntelliJ Platform's com.intellij.ui.NewUI: whether the new look is on (it is not, in this host).
package com.intellij.ui

object NewUI {
  @JvmStatic fun isEnabled(): Boolean = false
}
