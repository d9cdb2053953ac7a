// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.list.GroupedItemsListRenderer: list rows drawn as the
// descriptor says (text, tooltip, icon, a line above an item that starts a group).
package com.intellij.ui.popup.list

import com.intellij.openapi.ui.popup.ListItemDescriptorAdapter
import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

open class GroupedItemsListRenderer<E>(private val descriptor: ListItemDescriptorAdapter<E>) : DefaultListCellRenderer() {
  @Suppress("UNCHECKED_CAST")
  override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
    val item = value as E
    text = descriptor.getTextFor(item)
    toolTipText = descriptor.getTooltipFor(item)
    icon = descriptor.getIconFor(item)
    border = if (index > 0 && descriptor.hasSeparatorAboveOf(item)) {
      BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(4, 8, 4, 8))
    } else {
      BorderFactory.createEmptyBorder(4, 8, 4, 8)
    }
    return this
  }
}
