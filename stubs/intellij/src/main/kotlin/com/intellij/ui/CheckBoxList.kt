// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckBoxList: a list of items, each with a check box; clicking an
// item ticks or clears it and tells the listener.
package com.intellij.ui

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Toggles items only by mouse click; the platform's list also ticks the selected item with the
 * space key.
 */
open class CheckBoxList<T>(private val listener: CheckBoxListListener? = null) : JList<JCheckBox>(DefaultListModel()) {
  private val items = mutableListOf<T>()

  val itemsCount: Int
    get() = items.size

  init {
    cellRenderer = ListCellRenderer<JCheckBox> { _, box, _, isSelected, _ ->
      box.apply { background = if (isSelected) selectionBackground else this@CheckBoxList.background } as Component
    }
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = locationToIndex(e.point).takeIf { it >= 0 } ?: return
        val box = model.getElementAt(index)
        box.isSelected = !box.isSelected
        repaint()
        listener?.checkBoxSelectionChanged(index, box.isSelected)
      }
    })
  }

  private val listModel: DefaultListModel<JCheckBox>
    get() = model as DefaultListModel<JCheckBox>

  fun addItem(item: T, text: String, selected: Boolean) {
    items += item
    listModel.addElement(JCheckBox(text, selected))
  }

  fun clear() {
    items.clear()
    listModel.clear()
  }

  fun getItemAt(index: Int): T? = items.getOrNull(index)

  fun isItemSelected(item: T): Boolean = items.indexOf(item).takeIf { it >= 0 }?.let { listModel.getElementAt(it).isSelected } ?: false

  fun setItemSelected(item: T, selected: Boolean) {
    items.indexOf(item).takeIf { it >= 0 }?.let { listModel.getElementAt(it).isSelected = selected }
  }
}
