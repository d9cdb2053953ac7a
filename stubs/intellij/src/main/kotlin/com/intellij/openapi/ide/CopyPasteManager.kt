// Stand-in for the IntelliJ Platform's com.intellij.openapi.ide.CopyPasteManager: the system clipboard.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager {
  /** Headless, there is no clipboard: the contents are kept here only. */
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
    if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)
  }

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
