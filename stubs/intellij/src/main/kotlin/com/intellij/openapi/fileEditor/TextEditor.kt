// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.TextEditor: a file editor showing a file's text
// in an [editor] (EditorFactory's); typing in it changes the file's document.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface TextEditor : FileEditor {
  val editor: Editor

  companion object {
    /** A text editor of [file] in [project], or null for a file without a text document. */
    @JvmStatic
    fun create(project: Project, file: VirtualFile): TextEditor? {
      val document = runCatching { FileDocumentManager.getInstance().getDocument(file) }.getOrNull() ?: return null
      val textEditor = EditorFactory.getInstance().createEditor(document, project, EditorKind.MAIN_EDITOR)
      return object : UserDataHolderBase(), TextEditor {
        override val editor = textEditor
        override fun getComponent(): JComponent = textEditor.component
        override fun getPreferredFocusedComponent(): JComponent = textEditor.component
        override fun getName() = file.name
        override fun getFile() = file
        override fun isModified() = FileDocumentManager.getInstance().isDocumentUnsaved(document)
        override fun isValid() = file.isValid
        override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
        override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
        override fun dispose() = EditorFactory.getInstance().releaseEditor(textEditor)
      }
    }
  }
}
