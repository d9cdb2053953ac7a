// Stand-in for the IntelliJ Platform's com.intellij.ui.ColoredListCellRenderer: a list cell drawn from appended fragments.
package com.intellij.ui

import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    clear()
    isOpaque = true
    // The foreground is not switched on selection here, unlike the platform's renderer.
    background = if (selected) list.selectionBackground else list.background
    customizeCellRenderer(list, value, index, selected, hasFocus)
    return this
  }
}
