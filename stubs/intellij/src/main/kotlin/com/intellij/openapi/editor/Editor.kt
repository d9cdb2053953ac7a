// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Editor.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** A text editor; the stand-in window opens none, so CommonDataKeys.EDITOR stays empty unless a caller provides one. */
interface Editor {
  val project: Project?

  /** The text on show. */
  val document: Document

  /** The Swing component that shows the text. */
  val component: JComponent

  val settings: EditorSettings
}
