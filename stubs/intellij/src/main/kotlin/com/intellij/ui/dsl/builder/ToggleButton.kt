// Stand-in for the IntelliJ Platform's bindSelected of com.intellij.ui.dsl.builder for check boxes and radio buttons:
// applying the panel calls the setter of a button whose state differs from the getter's value.
package com.intellij.ui.dsl.builder

import javax.swing.JToggleButton

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
  bind({ component.isSelected = getter() }, { if (component.isSelected != getter()) setter(component.isSelected) })

fun <T : JToggleButton> Cell<T>.bindSelected(prop: kotlin.reflect.KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop::get, prop::set)
