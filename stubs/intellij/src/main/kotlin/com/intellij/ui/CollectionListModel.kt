// Stand-in for the IntelliJ Platform's com.intellij.ui.CollectionListModel: a list model over a collection.
package com.intellij.ui

import javax.swing.AbstractListModel

open class CollectionListModel<T>(items: Collection<T>) : AbstractListModel<T>() {
  private val items = items.toMutableList()

  override fun getSize(): Int = items.size

  override fun getElementAt(index: Int): T = items[index]

  val elements: List<T> get() = items.toList()

  /** Shows [elements] in place of the list's items. */
  fun replaceAll(elements: List<T>) {
    val old = items.size
    items.clear()
    if (old > 0) fireIntervalRemoved(this, 0, old - 1)
    items.addAll(elements)
    if (items.isNotEmpty()) fireIntervalAdded(this, 0, items.size - 1)
  }

  fun remove(index: Int): T = items.removeAt(index).also { fireIntervalRemoved(this, index, index) }
}
