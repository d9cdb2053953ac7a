// Stand-in for the IntelliJ Platform's com.intellij.ui.layout predicates on components: a combo box's selected item,
// a button's selection.
package com.intellij.ui.layout

import javax.swing.AbstractButton
import javax.swing.JComboBox

/** Holds while the combo box's selected item is [value]. */
fun <T> JComboBox<T>.selectedValueIs(value: T): ComponentPredicate = object : ComponentPredicate() {
  override fun invoke(): Boolean = selectedItem == value

  override fun addListener(listener: (Boolean) -> Unit) = addActionListener { listener(invoke()) }
}

/** Holds while the button is selected. */
val AbstractButton.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = isSelected

    override fun addListener(listener: (Boolean) -> Unit) = addChangeListener { listener(invoke()) }
  }
