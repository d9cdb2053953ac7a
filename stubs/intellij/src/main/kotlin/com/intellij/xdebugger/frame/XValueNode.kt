// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XValueNode: the view's node of one value.
package com.intellij.xdebugger.frame

import javax.swing.Icon

interface XValueNode {
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
}
