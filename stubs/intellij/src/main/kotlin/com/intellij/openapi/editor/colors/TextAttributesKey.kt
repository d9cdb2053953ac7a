// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.TextAttributesKey: the name of a colour and
// font style in the editor's scheme (this host has no editor, so a key is its name and what it falls back to).
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  /** The colours of this key when no scheme gives any: a light tint from its name (red for old text, green else). */
  val defaultAttributes: com.intellij.openapi.editor.markup.TextAttributes
    get() = com.intellij.openapi.editor.markup.TextAttributes(if ("OLD" in externalName) java.awt.Color(255, 220, 220) else java.awt.Color(220, 255, 220))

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
