// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.ButtonsGroup: the radio buttons of a buttonsGroup,
// each standing for a value.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JRadioButton
import kotlin.reflect.KMutableProperty0

class ButtonsGroup internal constructor(private val root: DialogPanel) {
  internal val buttons = mutableListOf<Pair<JRadioButton, Any?>>()

  /** The rows the group's block added. */
  internal val rows = mutableListOf<Row>()

  /** Shows or hides the group's rows. */
  fun visible(isVisible: Boolean): ButtonsGroup = apply { rows.forEach { it.visible(isVisible) } }

  /** Selects the button of [prop]'s value now, and writes the selected button's value to [prop] when the panel is applied. */
  fun <T> bind(prop: KMutableProperty0<T>): ButtonsGroup = apply {
    buttons.firstOrNull { it.second == prop.get() }?.first?.isSelected = true
    root.applyCallbacks += {
      @Suppress("UNCHECKED_CAST")
      buttons.firstOrNull { it.first.isSelected }?.let { prop.set(it.second as T) }
    }
  }

  /** As [bind] of a Kotlin property, for a [MutableProperty] of values of [type]. */
  fun <T> bind(prop: MutableProperty<T>, type: Class<T>): ButtonsGroup = apply {
    buttons.firstOrNull { it.second == prop.get() }?.first?.isSelected = true
    root.applyCallbacks += {
      buttons.firstOrNull { it.first.isSelected }?.let { prop.set(type.cast(it.second)) }
    }
  }
}

/** The importable form of [ButtonsGroup.bind]. */
fun <T> ButtonsGroup.bind(prop: KMutableProperty0<T>): ButtonsGroup = this.bind(prop)
