// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.EditorEx: an editor whose scroll bars can be
// turned on and off.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface EditorEx : Editor {
  var isVerticalScrollbarVisible: Boolean
  var isHorizontalScrollbarVisible: Boolean
}
