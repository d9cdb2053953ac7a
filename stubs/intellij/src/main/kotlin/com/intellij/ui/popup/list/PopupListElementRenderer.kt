// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.list.PopupListElementRenderer: draws a popup's row as an
// icon and a text label (greyed when the row can't be chosen), with a line above a row that starts a group.
package com.intellij.ui.popup.list

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

open class PopupListElementRenderer<E>(protected val myPopup: ListPopupImpl) : ListCellRenderer<E> {
  protected val myTextLabel = JLabel()
  private val row = JPanel(BorderLayout()).apply { add(myTextLabel, BorderLayout.CENTER) }

  override fun getListCellRendererComponent(list: JList<out E>, value: E?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    myTextLabel.text = myPopup.getTextFor(value)
    myTextLabel.icon = getItemIcon(value, isSelected)
    myTextLabel.isEnabled = myPopup.isSelectable(value)
    val selected = isSelected && myPopup.isSelectable(value)
    row.background = if (selected) list.selectionBackground else list.background
    myTextLabel.foreground = if (selected) list.selectionForeground else list.foreground
    row.border = if (index > 0 && myPopup.hasSeparatorAbove(value)) {
      BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(4, 8, 4, 8))
    } else {
      BorderFactory.createEmptyBorder(4, 8, 4, 8)
    }
    customizeComponent(list, value, isSelected)
    return row
  }

  protected open fun customizeComponent(list: JList<out E>?, value: E?, isSelected: Boolean) {}

  protected open fun getItemIcon(value: E?, isSelected: Boolean): Icon? = myPopup.getIconFor(value)
}
