// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.colors.EditorColorsScheme: the editor's colours by key.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

interface EditorColorsScheme {
  fun getAttributes(key: TextAttributesKey?): TextAttributes?

  /** The editor font's size in points. */
  val editorFontSize: Int
    get() = 12
}
