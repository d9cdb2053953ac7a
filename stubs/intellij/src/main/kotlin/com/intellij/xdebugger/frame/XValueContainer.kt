// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XValueContainer: something with child values.
package com.intellij.xdebugger.frame

abstract class XValueContainer {
  /** Adds the children to [node], now or later; by default there are none. */
  open fun computeChildren(node: XCompositeNode) {
    node.addChildren(XValueChildrenList.EMPTY, true)
  }
}
