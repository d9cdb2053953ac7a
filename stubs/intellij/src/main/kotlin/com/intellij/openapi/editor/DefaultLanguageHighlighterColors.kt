// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.DefaultLanguageHighlighterColors: the scheme's
// shared keys that languages colour their tokens with.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * Creates the shared text-attribute keys that languages colour their tokens with, each under its
 * external name. This stub declares only some of the keys that the IntelliJ Platform's class
 * offers, so platform keys such as IDENTIFIER and CONSTANT are not here.
 */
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
  @JvmField val KEYWORD = TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD")
  @JvmField val NUMBER = TextAttributesKey.createTextAttributesKey("DEFAULT_NUMBER")
  @JvmField val OPERATION_SIGN = TextAttributesKey.createTextAttributesKey("DEFAULT_OPERATION_SIGN")
  @JvmField val PARENTHESES = TextAttributesKey.createTextAttributesKey("DEFAULT_PARENTHESES")
  @JvmField val BRACES = TextAttributesKey.createTextAttributesKey("DEFAULT_BRACES")
  @JvmField val BRACKETS = TextAttributesKey.createTextAttributesKey("DEFAULT_BRACKETS")
  @JvmField val COMMA = TextAttributesKey.createTextAttributesKey("DEFAULT_COMMA")
  @JvmField val SEMICOLON = TextAttributesKey.createTextAttributesKey("DEFAULT_SEMICOLON")
  @JvmField val METADATA = TextAttributesKey.createTextAttributesKey("DEFAULT_METADATA")
}
