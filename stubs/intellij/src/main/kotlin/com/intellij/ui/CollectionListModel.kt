// Stand-in for the IntelliJ Platform's com.intellij.ui.CollectionListModel: a list model over a collection.
package com.intellij.ui

import javax.swing.AbstractListModel

open class CollectionListModel<T>(items: Collection<T>) : AbstractListModel<T>() {
  private val items = items.toMutableList()

  override fun getSize(): Int = items.size

  override fun getElementAt(index: Int): T = items[index]

  val elements: List<T> get() = items.toList()
}
