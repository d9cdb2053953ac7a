// Stand-in for the IntelliJ Platform's com.intellij.psi.tree.IElementType: the kind of a syntax tree node or token,
// of a language when one is given.
package com.intellij.psi.tree

open class IElementType(val debugName: String) {
  /** The language the type belongs to, when it was created with one. */
  var language: com.intellij.lang.Language? = null
    private set

  constructor(debugName: String, language: com.intellij.lang.Language?) : this(debugName) {
    this.language = language
  }

  override fun toString() = debugName
}
