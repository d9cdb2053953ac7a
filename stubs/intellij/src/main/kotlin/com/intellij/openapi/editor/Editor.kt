// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Editor.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** A text editor: the stand-in window shows one for each open file that no other file editor takes (see TextEditor). */
interface Editor {
  val project: Project?

  /** The text on show. */
  val document: Document

  /** The Swing component that shows the text. */
  val component: JComponent

  val settings: EditorSettings

  /** Where the caret stands. */
  val caretModel: CaretModel

  /** What is selected. */
  val selectionModel: SelectionModel

  /** The file whose text this is, if any. */
  val virtualFile: com.intellij.openapi.vfs.VirtualFile?
    get() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)
}
