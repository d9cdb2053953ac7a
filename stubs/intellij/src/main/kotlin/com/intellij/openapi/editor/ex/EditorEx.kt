// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.EditorEx: an editor whose scroll bars can be
// turned on and off.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface EditorEx : Editor {
  var isVerticalScrollbarVisible: Boolean
  var isHorizontalScrollbarVisible: Boolean

  /** The scroll pane around the text. */
  val scrollPane: javax.swing.JScrollPane
    get() = component as? javax.swing.JScrollPane ?: javax.swing.JScrollPane(component)
}
