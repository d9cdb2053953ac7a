// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.Row: a line of a panel, with an optional label.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.awt.Container
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.ListCellRenderer

/** Its cells sit left to right in the panel's second column; the label, if any, in the first. */
class Row internal constructor(private val panel: Panel, label: String?, private val indent: Int) {
  private val label = label?.let { JLabel(it) }
  private val content = JPanel(GridBagLayout()).apply { isOpaque = false }
  private val cells = mutableListOf<Cell<*>>()
  private var comment: JLabel? = null
  private var bottomSpace = 0
  private var resizable = false
  private var shown = true
  private var enabled = true

  /** Whether [enabled] was called: until then the cells keep their own state (e.g. from their enabledIf). */
  private var enabledSet = false

  internal val isResizable: Boolean
    get() = resizable

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, panel.root).also {
    cells += it
    // A radio button placed in a buttons group joins it, as one made by radioButton does.
    if (component is javax.swing.JRadioButton) panel.buttonGroup?.add(component)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /** A text (HTML allowed; `<icon>` tags are left out). */
  fun text(text: String): Cell<JLabel> = cell(JLabel("<html>" + text.replace(Regex("<icon[^>]*/>(&ensp;)?"), "") + "</html>"))

  /** An empty cell. */
  fun cell(): Cell<JComponent> = cell(JPanel().apply { isOpaque = false })

  /** An empty cell that other cells can be placed beside. */
  fun placeholder(): Cell<JComponent> = cell()

  fun slider(min: Int, max: Int, minorTickSpacing: Int, majorTickSpacing: Int): Cell<javax.swing.JSlider> =
    cell(javax.swing.JSlider(min, max).apply {
      this.minorTickSpacing = minorTickSpacing
      this.majorTickSpacing = majorTickSpacing
    })

  fun icon(icon: javax.swing.Icon): Cell<JLabel> = cell(JLabel(icon))

  /** Space above the row. */
  fun topGap(gap: TopGap): Row = apply { content.border = javax.swing.BorderFactory.createEmptyBorder(gap.pixels, 0, 0, 0) }

  /** Space below the row. */
  fun bottomGap(gap: BottomGap): Row = apply { bottomSpace = gap.pixels }

  /** This host lays every row out on the panel's grid. */
  fun layout(layout: RowLayout): Row = this

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  /** A radio button, one of the enclosing buttonsGroup's. */
  fun radioButton(text: String): Cell<com.intellij.ui.components.JBRadioButton> = cell(com.intellij.ui.components.JBRadioButton(text))

  /** A radio button standing for [value] in the enclosing buttonsGroup. */
  fun radioButton(text: String, value: Any?): Cell<com.intellij.ui.components.JBRadioButton> = radioButton(text).also { panel.valueGroup?.buttons?.add(it.component to value) }

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    comboBox(javax.swing.DefaultComboBoxModel(java.util.Vector(items)), renderer)

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { actionListener(it) } })

  fun textField(): Cell<JBTextField> = cell(JBTextField(25))

  /** A field for a whole number in [range]: see DialogPanel.registerValidators. */
  fun intTextField(range: IntRange? = null): Cell<JBTextField> = cell(JBTextField(8)).also { cell ->
    panel.root.validators += cell.component to { text ->
      val value = text.trim().toIntOrNull()
      when {
        value == null -> "Please enter a number"
        range != null && value !in range -> "Value must be between ${range.first} and ${range.last}"
        else -> null
      }
    }
  }

  /** As [intTextField]; [keyboardStep] is how much the arrow keys change the number (not offered by this host). */
  fun intTextField(range: IntRange?, keyboardStep: Int?): Cell<JBTextField> = intTextField(range)

  fun expandableTextField(): Cell<JBTextField> = textField()

  fun textArea(): Cell<com.intellij.ui.components.JBTextArea> = cell(com.intellij.ui.components.JBTextArea())

  /** As above; the field then shows what [fileChosen] makes of the chosen file. */
  fun textFieldWithBrowseButton(
    fileChooserDescriptor: FileChooserDescriptor,
    project: Project?,
    fileChosen: ((chosenFile: com.intellij.openapi.vfs.VirtualFile) -> String)?,
  ): Cell<TextFieldWithBrowseButton> {
    val field = TextFieldWithBrowseButton()
    field.addActionListener {
      FileChooser.chooseFile(fileChooserDescriptor, project, null) { field.text = fileChosen?.invoke(it) ?: it.path }
    }
    return cell(field)
  }

  /** [component] in a scroll pane. */
  fun <T : JComponent> scrollCell(component: T): Cell<T> = cell(component).also { it.scrolled = true }

  /** A text field whose button lets the user choose a path as [fileChooserDescriptor] says. */
  fun textFieldWithBrowseButton(fileChooserDescriptor: FileChooserDescriptor, project: Project? = null): Cell<TextFieldWithBrowseButton> {
    val field = TextFieldWithBrowseButton()
    field.addActionListener { FileChooser.chooseFile(fileChooserDescriptor, project, null) { field.text = it.path } }
    return cell(field)
  }

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox(model).apply { renderer?.let { setRenderer(it) } })

  /** A panel nested in this row; its rows belong to the same DialogPanel. */
  fun panel(init: Panel.() -> Unit): Panel {
    val nested = Panel(panel.root, JPanel(GridBagLayout()).apply { isOpaque = false }, 0, panel.buttonGroup)
    nested.init()
    nested.layoutRows()
    nested.ownCell = cell(nested.container)
    return nested
  }

  /** A grey note as a cell of the row. */
  fun comment(text: String): Cell<JLabel> = cell(commentLabel(text))

  /** A grey note under the row. */
  fun rowComment(comment: String): Row = apply { this.comment = commentLabel(comment) }

  fun visible(isVisible: Boolean): Row = apply { shown = isVisible; updateState() }

  /** The row is shown while [predicate] holds (and the rows around it are). */
  fun visibleIf(predicate: com.intellij.ui.layout.ComponentPredicate): Row = apply {
    visibleConditions += predicate
    predicate.addListener { shown = visibleConditions.all { it() }; updateState() }
    shown = visibleConditions.all { it() }
    updateState()
  }

  private val visibleConditions = mutableListOf<com.intellij.ui.layout.ComponentPredicate>()

  /** The row is shown while [property] is true (and the rows around it are). */
  fun visibleIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Row =
    visibleIf(object : com.intellij.ui.layout.ComponentPredicate() {
      override fun invoke(): Boolean = property.get()

      override fun addListener(listener: (Boolean) -> Unit) = property.afterChange(listener)
    })

  /** A password field as a cell of the row. */
  fun passwordField(): Cell<com.intellij.ui.components.JBPasswordField> = cell(com.intellij.ui.components.JBPasswordField())

  /** The row's components are enabled while [property] is true. */
  fun enabledIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Row = apply {
    property.afterChange { enabled(it) }
    enabled(property.get())
  }

  /** A link running [action] as a cell of the row. */
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<com.intellij.ui.components.ActionLink> =
    cell(com.intellij.ui.components.ActionLink(text, action))

  /** Enables or disables every component of the row, nested ones included. */
  fun enabled(isEnabled: Boolean): Row = apply { enabled = isEnabled; enabledSet = true; updateState() }

  /** An integer spinner over [range], moving by [step]. */
  fun spinner(range: IntRange, step: Int = 1): Cell<com.intellij.ui.JBIntSpinner> =
    cell(com.intellij.ui.JBIntSpinner(range.first, range.first, range.last, step))

  /** Every component of the row is enabled while [predicate] holds. */
  fun enabledIf(predicate: com.intellij.ui.layout.ComponentPredicate): Row = apply {
    predicate.addListener { enabled(it) }
    enabled(predicate())
  }

  /** Lets the row take the panel's free height. */
  fun resizableRow(): Row = apply { resizable = true }

  internal fun addTo(container: JPanel, y: Int) {
    val c = GridBagConstraints()
    c.gridy = y
    c.anchor = GridBagConstraints.WEST
    if (label != null) {
      c.gridx = 0
      c.insets = Insets(3, indent, 3, 10)
      container.add(label, c)
    }
    c.gridx = if (label != null) 1 else 0
    c.gridwidth = if (label != null) 1 else 2
    c.insets = Insets(3, if (label != null) 0 else indent, 3 + bottomSpace, 0)
    c.weightx = 1.0
    c.weighty = if (resizable) 1.0 else 0.0
    c.fill = if (resizable) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
    container.add(content, c)

    cells.forEachIndexed { x, cell -> content.add(cell.view(), cell.constraints(x)) }
    if (cells.none { it.takesFreeWidth }) {
      content.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridx = cells.size; weightx = 1.0 })
    }
    comment?.let {
      content.add(it, GridBagConstraints().apply { gridy = 1; gridwidth = GridBagConstraints.REMAINDER; anchor = GridBagConstraints.WEST })
    }
    updateState()
  }

  private fun updateState() {
    label?.isVisible = shown
    content.isVisible = shown
    if (!enabledSet) return
    label?.let { setEnabledDeep(it, enabled) }
    setEnabledDeep(content, enabled)
  }

  private fun setEnabledDeep(component: Component, enabled: Boolean) {
    component.isEnabled = enabled
    if (component is Container) component.components.forEach { setEnabledDeep(it, enabled) }
  }
}
