// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ChooseElementsDialog: a dialog listing [items] (with
// each item's text and icon as the subclass gives them) from which the user chooses some.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

abstract class ChooseElementsDialog<T>(
  project: Project?,
  private val items: List<T>,
  title: String?,
  private val description: String?,
) : DialogWrapper(project) {
  private val list = JList(java.util.Vector(items))

  init {
    this.title = title ?: ""
    list.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
    if (items.isNotEmpty()) list.selectedIndex = 0
    list.cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(l: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
        super.getListCellRendererComponent(l, value, index, selected, focus)
        @Suppress("UNCHECKED_CAST") val item = value as T
        text = getItemText(item)
        icon = getItemIcon(item)
        return this
      }
    }
    init()
  }

  protected abstract fun getItemText(item: T): String

  protected abstract fun getItemIcon(item: T): Icon?

  override fun createCenterPanel(): JComponent =
    JPanel(BorderLayout()).apply {
      description?.let { add(JLabel(it), BorderLayout.NORTH) }
      add(JScrollPane(list), BorderLayout.CENTER)
    }

  /** Shows the dialog; the items chosen, or none when it was cancelled. */
  fun showAndGetResult(): List<T> = if (showAndGet()) list.selectedValuesList else emptyList()
}
