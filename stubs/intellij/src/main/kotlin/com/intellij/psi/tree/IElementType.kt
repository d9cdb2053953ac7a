// Stand-in for the IntelliJ Platform's com.intellij.psi.tree.IElementType: the kind of a syntax tree node or token.
package com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString() = debugName
}
