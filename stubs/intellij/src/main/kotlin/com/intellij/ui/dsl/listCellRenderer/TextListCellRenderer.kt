// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.listCellRenderer textListCellRenderer function.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.ListCellRenderer

/** Shows each item as the text [textExtractor] gives, and a null item as [nullValue]. */
fun <T> textListCellRenderer(nullValue: String? = "", textExtractor: (T) -> String?): ListCellRenderer<T?> {
  val delegate = DefaultListCellRenderer()
  return ListCellRenderer { list, value, index, selected, focused ->
    delegate.getListCellRendererComponent(list, if (value == null) nullValue else textExtractor(value), index, selected, focused)
  }
}
