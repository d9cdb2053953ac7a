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
  private var comment: JComponent? = null

  fun align(align: Align): Cell<T> = apply { this.align = align }

  /** Lets the cell take the row's free width. */
  fun resizableColumn(): Cell<T> = apply { resizable = true }

  /** A grey note under the component (HTML allowed). */
  fun comment(comment: String?): Cell<T> = apply { this.comment = comment?.let(::commentLabel) }

  /** A comment (HTML) whose links run [action] when clicked. */
  fun comment(comment: String?, action: (javax.swing.event.HyperlinkEvent) -> Unit): Cell<T> = apply {
    this.comment = comment?.let { text ->
      javax.swing.JEditorPane("text/html", "<html>$text</html>").apply {
        isEditable = false
        isOpaque = false
        putClientProperty(javax.swing.JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        commentLabel("").let { font = it.font; foreground = it.foreground }
        setSize(480, Short.MAX_VALUE.toInt())
        preferredSize = java.awt.Dimension(480, preferredSize.height)
        addHyperlinkListener { if (it.eventType == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) action(it) }
      }
    }
  }

  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }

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

  /** The component is shown while [predicate] holds. */
  fun visibleIf(predicate: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Cell<T> = apply {
    component.isVisible = predicate.get()
    predicate.afterChange { component.isVisible = it }
  }

  /** The component is enabled while [predicate] holds. */
  fun enabledIf(predicate: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Cell<T> = apply {
    component.isEnabled = predicate.get()
    predicate.afterChange { component.isEnabled = it }
  }

  /** Space around the cell. */
  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Cell<T> = apply {
    component.border = javax.swing.BorderFactory.createCompoundBorder(
      javax.swing.BorderFactory.createEmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right), component.border)
  }

  fun accessibleName(name: String): Cell<T> = apply { component.accessibleContext.accessibleName = name }

  /** Space after the cell. */
  fun gap(rightGap: RightGap): Cell<T> = customize(com.intellij.ui.dsl.gridLayout.UnscaledGaps(right = rightGap.pixels))

  /** Runs [callback] when the panel is applied. */
  fun onApply(callback: () -> Unit): Cell<T> = apply { root.applyCallbacks += callback }

  /** A label for the component, left of it or above it. */
  fun label(text: String, position: LabelPosition = LabelPosition.LEFT): Cell<T> = apply {
    topLabel = JLabel(text).also { it.labelFor = component }
    labelOnTop = position == LabelPosition.TOP
  }

  private var topLabel: JLabel? = null
  private var labelOnTop = false

  /** While the user types, [validation] checks the component: an error gives the field a red border and the message as tooltip. */
  fun validationOnInput(validation: com.intellij.ui.layout.ValidationInfoBuilder.(T) -> com.intellij.openapi.ui.ValidationInfo?): Cell<T> = apply {
    val field = component as? javax.swing.text.JTextComponent ?: return@apply
    root.applyValidators += { com.intellij.ui.layout.ValidationInfoBuilder(component).validation(component) }
    val border = field.border
    val tooltip = field.toolTipText
    field.document.onChange {
      val error = com.intellij.ui.layout.ValidationInfoBuilder(component).validation(component)
      field.border = if (error == null) border else javax.swing.BorderFactory.createLineBorder(Color.RED)
      field.toolTipText = error?.message ?: tooltip
    }
  }

  /** When the panel is applied (validated), [validation] checks the component; an error keeps the dialog open. */
  fun validationOnApply(validation: com.intellij.ui.layout.ValidationInfoBuilder.(T) -> com.intellij.openapi.ui.ValidationInfo?): Cell<T> = apply {
    root.applyValidators += { com.intellij.ui.layout.ValidationInfoBuilder(component).validation(component) }
  }

  /** The component is enabled while [predicate] holds. */
  fun enabledIf(predicate: com.intellij.ui.layout.ComponentPredicate): Cell<T> = apply {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }

  /** When the panel is applied (validated), a component for which [condition] holds is in error with [message]. */
  fun errorOnApply(message: String, condition: (T) -> Boolean): Cell<T> = apply {
    root.applyValidators += { if (condition(component)) com.intellij.openapi.ui.ValidationInfo(message, component) else null }
  }

  /** Calls [listener] with the component whenever its value changes. */
  fun onChangedContext(listener: (component: T, context: ChangeContext) -> Unit): Cell<T> =
    onChanged { listener(it, ChangeContext(null, binding = false)) }

  /** Shown in a scroll pane (see Row.scrollCell). */
  internal var scrolled = false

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
    root.resetCallbacks += reset
    root.applyCallbacks += applyValue
  }

  /** Shows [prop]'s value through [componentSet] ([reset]) and writes what [componentGet] reads back when the panel is applied. */
  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> =
    bind({ componentSet(component, prop.get()) }, { prop.set(componentGet(component)) })
      .also { root.modifiedCallbacks += { componentGet(component) != prop.get() } }

  /** Runs [callback] when the panel is reset (its bound values shown again). */
  fun onReset(callback: () -> Unit): Cell<T> = apply { root.resetCallbacks += callback }

  internal val takesFreeWidth: Boolean
    get() = align != null || resizable

  internal fun view(): JComponent {
    val shown: JComponent = if (scrolled) javax.swing.JScrollPane(component) else component
    val view = comment?.let { JPanel(BorderLayout()).apply { isOpaque = false; add(shown); add(it, BorderLayout.SOUTH) } } ?: shown
    val label = topLabel ?: return view
    return JPanel(BorderLayout(4, 2)).apply {
      isOpaque = false
      add(label, if (labelOnTop) BorderLayout.NORTH else BorderLayout.WEST)
      add(view, BorderLayout.CENTER)
    }
  }

  internal fun constraints(x: Int) = GridBagConstraints().apply {
    gridx = x
    anchor = GridBagConstraints.WEST
    insets = Insets(0, 0, 0, 6)
    // A minimum width the caller set (e.g. a narrow text field's) holds when the cell gets no free width.
    ipadx = maxOf(0, component.minimumSize.width - component.preferredSize.width)
    when {
      align === Align.FILL -> { fill = GridBagConstraints.BOTH; weightx = 1.0; weighty = 1.0 }
      align === AlignX.RIGHT -> { anchor = GridBagConstraints.EAST; weightx = 1.0 }
      align === AlignX.CENTER -> { anchor = GridBagConstraints.CENTER; weightx = 1.0 }
      align === AlignY.TOP -> anchor = GridBagConstraints.NORTHWEST
      takesFreeWidth -> { fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 }
    }
  }
}

/** A small grey label for comments; one with tags is shown as HTML. */
internal fun commentLabel(text: String) = JLabel(if ('<' in text) "<html>$text</html>" else text).apply {
  foreground = Color.GRAY
  font = font.deriveFont(font.size2D - 1)
}
