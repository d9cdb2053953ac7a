// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.Cell: one component of a row.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.onChange
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.Insets
import java.awt.event.HierarchyEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

class Cell<out T : JComponent> internal constructor(val component: T, private val root: DialogPanel) {
  private var align: Align? = null
  private var resizable = false
  private var comment: JLabel? = null

  fun align(align: Align): Cell<T> = apply { this.align = align }

  /** Lets the cell take the row's free width. */
  fun resizableColumn(): Cell<T> = apply { resizable = true }

  /** A grey note under the component (HTML allowed). */
  fun comment(comment: String?): Cell<T> = apply { this.comment = comment?.let(::commentLabel) }

  fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(Font.BOLD) }

  /** The component takes the keyboard focus when it is shown. */
  fun focused(): Cell<T> = apply {
    component.addHierarchyListener { e ->
      if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && component.isShowing) {
        SwingUtilities.invokeLater { component.requestFocusInWindow() }
      }
    }
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  /** Calls [listener] whenever the component's value changes (selection or text). */
  fun onChanged(listener: (component: T) -> Unit): Cell<T> = apply {
    when (val c = component) {
      is JToggleButton -> c.addItemListener { listener(component) }
      is JTextComponent -> c.document.onChange { listener(component) }
      is TextFieldWithBrowseButton -> c.textField.document.onChange { listener(component) }
    }
  }

  /** Shows the bound value now ([reset]) and writes it back ([applyValue]) when the panel is applied. */
  internal fun bind(reset: () -> Unit, applyValue: () -> Unit): Cell<T> = apply {
    reset()
    root.applyCallbacks += applyValue
  }

  internal val takesFreeWidth: Boolean
    get() = align != null || resizable

  internal fun view(): JComponent =
    comment?.let { JPanel(BorderLayout()).apply { isOpaque = false; add(component); add(it, BorderLayout.SOUTH) } } ?: component

  internal fun constraints(x: Int) = GridBagConstraints().apply {
    gridx = x
    anchor = GridBagConstraints.WEST
    insets = Insets(0, 0, 0, 6)
    when {
      align === Align.FILL -> { fill = GridBagConstraints.BOTH; weightx = 1.0; weighty = 1.0 }
      align === AlignX.RIGHT -> { anchor = GridBagConstraints.EAST; weightx = 1.0 }
      takesFreeWidth -> { fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 }
    }
  }
}

/** A small grey label for comments; one with tags is shown as HTML. */
internal fun commentLabel(text: String) = JLabel(if ('<' in text) "<html>$text</html>" else text).apply {
  foreground = Color.GRAY
  font = font.deriveFont(font.size2D - 1)
}
