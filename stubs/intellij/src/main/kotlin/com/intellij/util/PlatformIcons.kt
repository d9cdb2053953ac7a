// Stand-in for the IntelliJ Platform's com.intellij.util.PlatformIcons: the icons of code elements.
package com.intellij.util

import com.intellij.icons.AllIcons
import javax.swing.Icon

object PlatformIcons {
  @JvmField val METHOD_ICON: Icon = AllIcons.Nodes.Method
}
