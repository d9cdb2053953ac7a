// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.Panel: rows one under the other.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JPanel

/** Lays its rows out in [container]; the components' bindings go to [root]. */
class Panel internal constructor(
  internal val root: DialogPanel,
  internal val container: JPanel,
  private var indentWidth: Int,
  internal var buttonGroup: ButtonGroup?,
) {
  private val rows = mutableListOf<Row>()

  /** The cell holding this panel in its parent row, if it is nested. */
  internal var ownCell: Cell<JPanel>? = null

  fun row(label: String? = null, init: Row.() -> Unit): Row = Row(this, label, indentWidth).also {
    rows += it
    it.init()
  }

  /** A row holding a panel of the rows that [init] adds, under [title] when one is given. */
  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row = row {
    val box = JPanel(GridBagLayout()).apply {
      isOpaque = false
      border = if (title != null) BorderFactory.createTitledBorder(title) else BorderFactory.createEmptyBorder(6, 0, 0, 0)
    }
    Panel(root, box, if (indent) INDENT else 0, buttonGroup).apply(init).layoutRows()
    cell(box).align(AlignX.FILL)
  }

  /** The radio buttons of the rows that [init] adds form one group: selecting one clears the others. */
  fun buttonsGroup(init: Panel.() -> Unit): ButtonsGroup {
    val outer = buttonGroup
    val outerValues = valueGroup
    buttonGroup = ButtonGroup()
    valueGroup = ButtonsGroup(root)
    val first = rows.size
    init()
    val group = valueGroup!!
    group.rows += rows.subList(first, rows.size)
    buttonGroup = outer
    valueGroup = outerValues
    return group
  }

  /** [buttonsGroup] under [title] (none when null), its rows indented when [indent]. */
  fun buttonsGroup(title: String?, indent: Boolean, init: Panel.() -> Unit): ButtonsGroup {
    title?.let { row { label(it) } }
    return buttonsGroup { if (indent) indent(init) else init() }
  }

  /** A nested panel in a row of its own. */
  fun panel(init: Panel.() -> Unit): Panel {
    lateinit var nested: Panel
    row { nested = panel(init) }
    return nested
  }

  /** The buttons group that radio buttons with values join, while one is being built. */
  internal var valueGroup: ButtonsGroup? = null

  /** A group titled [title] whose rows, made by [init], its title shows and hides; it starts closed. */
  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): CollapsibleRow {
    val box = JPanel(GridBagLayout()).apply { isOpaque = false }
    Panel(root, box, if (indent) INDENT else 0, buttonGroup).apply(init).layoutRows()
    val toggle = javax.swing.JToggleButton(title).apply { isBorderPainted = false; isContentAreaFilled = false; horizontalAlignment = javax.swing.SwingConstants.LEFT }
    val holder = JPanel(java.awt.BorderLayout()).apply { isOpaque = false; add(toggle, java.awt.BorderLayout.NORTH); add(box, java.awt.BorderLayout.CENTER) }
    row { cell(holder).align(AlignX.FILL) }
    return CollapsibleRow(title, toggle, box)
  }

  /** The rows that [init] adds are indented. */
  fun indent(init: Panel.() -> Unit): RowsRange {
    val first = rows.size
    indentWidth += INDENT
    init()
    indentWidth -= INDENT
    return RowsRange(rows.subList(first, rows.size).toList())
  }

  /** A row holding a horizontal line, in [color] when one is given. */
  fun separator(color: java.awt.Color? = null): Row =
    row { cell(javax.swing.JSeparator().apply { color?.let { foreground = it } }).align(AlignX.FILL) }

  /** A nested panel is shown while [predicate] holds. */
  fun visibleIf(predicate: com.intellij.ui.layout.ComponentPredicate): Panel = apply {
    val component = ownCell?.component ?: container
    component.isVisible = predicate()
    predicate.addListener { component.isVisible = it }
  }

  /** A nested panel is shown while [property] is true. */
  fun visibleIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Panel =
    visibleIf(object : com.intellij.ui.layout.ComponentPredicate() {
      override fun invoke(): Boolean = property.get()

      override fun addListener(listener: (Boolean) -> Unit) = property.afterChange(listener)
    })

  /** A nested panel's components are enabled while [property] is true. */
  fun enabledIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Panel =
    apply { ownCell?.enabledIf(property) }

  fun align(align: Align): Panel = apply { ownCell?.align(align) }

  fun resizableColumn(): Panel = apply { ownCell?.resizableColumn() }

  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Panel = apply { ownCell?.customize(gaps) }

  internal fun layoutRows() {
    rows.forEachIndexed { y, row -> row.addTo(container, y) }
    if (rows.none { it.isResizable }) {
      container.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridy = rows.size; weighty = 1.0 })
    }
  }

  private companion object {
    const val INDENT = 20
  }
}
