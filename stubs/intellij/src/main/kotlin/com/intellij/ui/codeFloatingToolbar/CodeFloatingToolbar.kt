// Stand-in for the IntelliJ Platform's com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar: the toolbar that floats
// over a selection. This host shows none, so an editor has no such toolbar.
package com.intellij.ui.codeFloatingToolbar

import com.intellij.openapi.editor.Editor

class CodeFloatingToolbar private constructor() {
  fun scheduleHide() {}

  companion object {
    @JvmStatic
    fun getToolbar(editor: Editor?): CodeFloatingToolbar? = null
  }
}
