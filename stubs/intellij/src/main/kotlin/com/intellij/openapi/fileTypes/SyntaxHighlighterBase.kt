// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.SyntaxHighlighterBase: a syntax highlighter with
// the key-array helper.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.editor.colors.TextAttributesKey

abstract class SyntaxHighlighterBase : SyntaxHighlighter {
  companion object {
    /** One key as an array, or none for null. */
    @JvmStatic
    fun pack(key: TextAttributesKey?): Array<TextAttributesKey> = if (key == null) emptyArray() else arrayOf(key)
  }
}
