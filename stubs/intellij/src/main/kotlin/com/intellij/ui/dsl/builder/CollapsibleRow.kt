// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.CollapsibleRow: a titled group whose title shows
// and hides its rows.
package com.intellij.ui.dsl.builder

import javax.swing.JComponent
import javax.swing.JToggleButton
import javax.swing.SwingUtilities

class CollapsibleRow internal constructor(private val title: String, private val toggle: JToggleButton, private val content: JComponent) {
  /** Whether the window is fitted to its content when the group opens or closes. */
  var packWindowHeight: Boolean = false

  var expanded: Boolean
    get() = toggle.isSelected
    set(value) {
      toggle.isSelected = value
      update()
    }

  var isExpanded: Boolean
    get() = expanded
    @JvmName("setExpandedGroup")
    set(value) {
      expanded = value
    }

  /** Space above the group. */
  fun topGap(gap: TopGap): CollapsibleRow = apply {
    toggle.border = javax.swing.BorderFactory.createEmptyBorder(gap.pixels, 0, 0, 0)
  }

  init {
    toggle.addActionListener { update() }
    update()
  }

  private fun update() {
    toggle.text = (if (toggle.isSelected) "▾ " else "▸ ") + title
    content.isVisible = toggle.isSelected
    content.revalidate()
    if (packWindowHeight) SwingUtilities.getWindowAncestor(content)?.pack()
  }
}
