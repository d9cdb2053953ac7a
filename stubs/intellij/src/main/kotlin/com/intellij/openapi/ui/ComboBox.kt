// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ComboBox: a Swing combo box.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
  constructor() : this(javax.swing.DefaultComboBoxModel<E>())

  /** A combo box of [items]. */
  constructor(items: Array<E>) : this(javax.swing.DefaultComboBoxModel<E>(items))

  /** Makes the box [width] wide at least and by preference. */
  fun setMinimumAndPreferredWidth(width: Int) {
    minimumSize = java.awt.Dimension(width, minimumSize.height)
    preferredSize = java.awt.Dimension(width, preferredSize.height)
  }

  /** The selected item. */
  @Suppress("UNCHECKED_CAST")
  val item: E? get() = selectedItem as E?

  /** The look and feel's popup of the items, when it has one. */
  val popup: javax.swing.plaf.basic.ComboPopup?
    get() = (getUI() as? javax.swing.plaf.basic.BasicComboBoxUI)?.let { ui ->
      (0 until ui.getAccessibleChildrenCount(this)).map { ui.getAccessibleChild(this, it) }.filterIsInstance<javax.swing.plaf.basic.ComboPopup>().firstOrNull()
    }
}
