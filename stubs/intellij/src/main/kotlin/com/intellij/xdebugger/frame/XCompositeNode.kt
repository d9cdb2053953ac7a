// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XCompositeNode: a view node that takes children.
package com.intellij.xdebugger.frame

interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)

  fun setErrorMessage(errorMessage: String)
}
