// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogPanel: the panel that panel {} builds.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document
import javax.swing.text.JTextComponent

/** Holds the bindings of the components built in it: [apply] writes their values back through the setters. */
class DialogPanel() : JPanel(GridBagLayout()) {
  constructor(layout: java.awt.LayoutManager) : this() {
    this.layout = layout
  }

  /** The checks made when the panel is applied: each gives the error of its component, or null. */
  internal val applyValidators = mutableListOf<() -> ValidationInfo?>()

  private val normalBorders = java.util.IdentityHashMap<javax.swing.JComponent, javax.swing.border.Border?>()

  /** Runs every check of the panel's fields; a field in error gets a red border and the error as tooltip. */
  fun validateAll(): List<ValidationInfo> {
    val errors = validators.mapNotNull { (field, rule) -> rule(field.text)?.let { ValidationInfo(it, field) } } +
      applyValidators.mapNotNull { it() }
    for ((component, border) in normalBorders) component.border = border
    for (error in errors) {
      val component = error.component ?: continue
      if (component !in normalBorders) normalBorders[component] = component.border
      component.border = BorderFactory.createLineBorder(Color.RED)
      if (error.message.isNotEmpty()) component.toolTipText = error.message
    }
    return errors
  }

  internal val applyCallbacks = mutableListOf<() -> Unit>()

  internal val resetCallbacks = mutableListOf<() -> Unit>()

  /** Fields whose text a rule checks: the rule gives the error, or null. */
  internal val validators = mutableListOf<Pair<JTextComponent, (String) -> String?>>()

  fun apply() = applyCallbacks.forEach { it() }

  /** Checks whether a bound component shows a value other than its property's. */
  internal val modifiedCallbacks = mutableListOf<() -> Boolean>()

  fun isModified(): Boolean = modifiedCallbacks.any { it() }

  /** Shows the bound values again, read through the getters. */
  fun reset() = resetCallbacks.forEach { it() }

  /** From now until [parentDisposable] is disposed, a field whose text breaks its rule gets a red border and the error as tooltip. */
  fun registerValidators(parentDisposable: Disposable) {
    for ((field, rule) in validators) {
      val border = field.border
      val tooltip = field.toolTipText
      val listener = field.document.onChange {
        val error = rule(field.text)
        field.border = if (error == null) border else BorderFactory.createLineBorder(Color.RED)
        field.toolTipText = error ?: tooltip
      }
      Disposer.register(parentDisposable) { field.document.removeDocumentListener(listener) }
    }
  }
}

/** Calls [block] after every change of this document; returns the listener. */
internal fun Document.onChange(block: () -> Unit): DocumentListener = object : DocumentListener {
  override fun insertUpdate(e: DocumentEvent) = block()

  override fun removeUpdate(e: DocumentEvent) = block()

  override fun changedUpdate(e: DocumentEvent) = block()
}.also { addDocumentListener(it) }
