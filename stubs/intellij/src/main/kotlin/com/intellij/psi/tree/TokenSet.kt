// Stand-in for the IntelliJ Platform's com.intellij.psi.tree.TokenSet: a set of token types.
package com.intellij.psi.tree

class TokenSet private constructor(private val types: Set<IElementType>) {
  fun contains(type: IElementType?): Boolean = type != null && type in types

  companion object {
    @JvmField val EMPTY = TokenSet(emptySet())

    @JvmStatic fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}
