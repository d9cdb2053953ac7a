// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.TextEditorWithPreview: a text editor and a
// preview editor of one file side by side (the text on the left); it is the text editor for the host.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.beans.PropertyChangeListener
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JSplitPane

open class TextEditorWithPreview(
  val textEditor: TextEditor,
  val previewEditor: FileEditor,
  private val editorName: String,
  defaultLayout: Layout,
) : UserDataHolderBase(), TextEditor {
  enum class Layout { SHOW_EDITOR, SHOW_PREVIEW, SHOW_EDITOR_AND_PREVIEW }

  private val split: JComponent by lazy {
    // The split pane sizes its halves by their preferred and minimum sizes, given here so that a preview's content
    // (a Compose panel's, say) is not measured without bounds.
    val preview = previewEditor.component.apply {
      if (!isPreferredSizeSet) preferredSize = Dimension(640, 480)
      if (!isMinimumSizeSet) minimumSize = Dimension(0, 0)
    }
    JSplitPane(JSplitPane.HORIZONTAL_SPLIT, textEditor.component, preview).apply { resizeWeight = 0.4 }
  }

  init {
    Disposer.register(this, textEditor)
    Disposer.register(this, previewEditor)
  }

  override val editor get() = textEditor.editor
  override fun getComponent(): JComponent = split
  override fun getPreferredFocusedComponent(): JComponent? = previewEditor.preferredFocusedComponent
  override fun getName() = editorName
  override fun getFile() = textEditor.file
  override fun isModified() = textEditor.isModified
  override fun isValid() = textEditor.isValid && previewEditor.isValid
  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
  override fun dispose() {}
}
