// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.IPopupChooserBuilder: a popup that lists items
// and hands the chosen one (double click or Enter) to a callback.
package com.intellij.openapi.ui.popup

import javax.swing.ListCellRenderer

interface IPopupChooserBuilder<T> {
  fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T>
  fun setSelectionMode(selection: Int): IPopupChooserBuilder<T>
  fun setSelectedValue(preselection: T?, shouldScroll: Boolean): IPopupChooserBuilder<T>
  fun setItemChosenCallback(callback: (T) -> Unit): IPopupChooserBuilder<T>
  fun setRenderer(renderer: ListCellRenderer<in T>): IPopupChooserBuilder<T>
  fun setNamerForFiltering(namer: (T) -> String): IPopupChooserBuilder<T>
  fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T>
  fun setTitle(title: String): IPopupChooserBuilder<T>
  fun createPopup(): JBPopup
}
