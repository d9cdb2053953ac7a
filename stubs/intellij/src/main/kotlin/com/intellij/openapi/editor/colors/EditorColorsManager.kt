// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsManager. This host has one
// plain scheme: the diff keys (DIFF_INSERTED, DIFF_DELETED, DIFF_MODIFIED) have pale green, red and blue backgrounds,
// a key without its own colour falls back to its fallback key, and other keys have none.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = object : EditorColorsScheme {
    override fun getAttributes(key: TextAttributesKey?): TextAttributes? {
      if (key == null) return null
      val background = when (key.externalName) {
        "DIFF_INSERTED" -> Color(0xD4, 0xF0, 0xD4)
        "DIFF_DELETED" -> Color(0xF6, 0xD4, 0xD4)
        "DIFF_MODIFIED" -> Color(0xD6, 0xE4, 0xF8)
        else -> return getAttributes(key.fallbackAttributeKey)
      }
      return TextAttributes(background)
    }
  }

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic
    fun getInstance(): EditorColorsManager = instance
  }
}
