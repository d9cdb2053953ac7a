// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.DefaultLanguageHighlighterColors: the scheme's
// shared keys that languages colour their tokens with.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

object DefaultLanguageHighlighterColors {
  @JvmField val BLOCK_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_BLOCK_COMMENT")
  @JvmField val CLASS_NAME = TextAttributesKey.createTextAttributesKey("DEFAULT_CLASS_NAME")
  @JvmField val FUNCTION_CALL = TextAttributesKey.createTextAttributesKey("DEFAULT_FUNCTION_CALL")
  @JvmField val FUNCTION_DECLARATION = TextAttributesKey.createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION")
  @JvmField val GLOBAL_VARIABLE = TextAttributesKey.createTextAttributesKey("DEFAULT_GLOBAL_VARIABLE")
  @JvmField val LOCAL_VARIABLE = TextAttributesKey.createTextAttributesKey("DEFAULT_LOCAL_VARIABLE")
  @JvmField val STRING = TextAttributesKey.createTextAttributesKey("DEFAULT_STRING")
  @JvmField val LINE_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_LINE_COMMENT")
  @JvmField val DOC_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_DOC_COMMENT")
  @JvmField val METADATA = TextAttributesKey.createTextAttributesKey("DEFAULT_METADATA")
}
