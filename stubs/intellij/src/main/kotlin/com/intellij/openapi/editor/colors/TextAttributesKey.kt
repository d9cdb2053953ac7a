// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.TextAttributesKey: the name of a colour and
// font style in the editor's scheme (this host has no editor, so a key is its name and what it falls back to).
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  override fun toString() = externalName

  companion object {
    @JvmStatic
    fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null): TextAttributesKey =
      TextAttributesKey(externalName, fallbackAttributeKey)

    /** The key of that name. */
    @JvmStatic
    fun find(externalName: String): TextAttributesKey = TextAttributesKey(externalName, null)
  }
}
