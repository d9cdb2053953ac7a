// Stand-in for the IntelliJ Platform's com.intellij.ui.ReferenceEditorComboWithBrowseButton: an editable combo box of
// names, offering the recent entries kept under its key.
package com.intellij.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComboBox
import javax.swing.JPanel

open class ReferenceEditorComboWithBrowseButton(text: String, project: Project, recentsKey: String?) : JPanel(BorderLayout()) {
  private val combo = JComboBox((listOf(text) + (recentsKey?.let { RecentsManager.getInstance(project).getRecentEntries(it) }.orEmpty() - text)).toTypedArray())
    .apply { isEditable = true }

  init {
    add(combo, BorderLayout.CENTER)
  }

  var text: String
    get() = (combo.editor.item ?: combo.selectedItem)?.toString().orEmpty()
    set(value) {
      combo.selectedItem = value
    }
}
