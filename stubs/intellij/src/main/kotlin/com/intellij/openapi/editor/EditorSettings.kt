// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorSettings: how an editor shows its text.
package com.intellij.openapi.editor

class EditorSettings {
  /** Long lines wrap at the editor's width. */
  var isUseSoftWraps: Boolean = false

  var isLineNumbersShown: Boolean = false
  var isFoldingOutlineShown: Boolean = false
  var isAutoCodeFoldingEnabled: Boolean = false
  var isCaretRowShown: Boolean = true
}
