// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.FocusChangeListener: told when an editor gains or
// loses the keyboard focus.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface FocusChangeListener {
  fun focusGained(editor: Editor) {}

  fun focusLost(editor: Editor) {}
}
