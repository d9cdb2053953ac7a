// Stand-in for the IntelliJ Platform's bindText of com.intellij.ui.dsl.builder for text components.
package com.intellij.ui.dsl.builder

import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop::get, prop::set)

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
  bind({ component.text = getter() }, { setter(component.text) })

/** Shows the number [prop] holds and writes the field's number back when the panel is applied. */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: kotlin.reflect.KMutableProperty0<Int>): Cell<T> = bindIntText(prop::get, prop::set)

fun <T : JTextComponent> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> =
  bindText({ getter().toString() }, { text -> text.trim().toIntOrNull()?.let(setter) })

/** Keeps the field's text and [property] the same, whichever of them changes. */
fun <T : JTextComponent> Cell<T>.bindText(property: com.intellij.openapi.observable.properties.ObservableMutableProperty<String>): Cell<T> = apply {
  var updating = false
  component.text = property.get()
  property.afterChange { text ->
    if (component.text != text) {
      updating = true
      try { component.text = text } finally { updating = false }
    }
  }
  component.document.addDocumentListener(object : com.intellij.ui.DocumentAdapter() {
    override fun textChanged(e: javax.swing.event.DocumentEvent) {
      if (!updating && property.get() != component.text) property.set(component.text)
    }
  })
}
