// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleListCellRenderer: a label that customize() fills for each
// list item.
package com.intellij.ui

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
  abstract fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    text = null
    toolTipText = null
    isOpaque = true
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    customize(list, value, index, selected, hasFocus)
    return this
  }
}
