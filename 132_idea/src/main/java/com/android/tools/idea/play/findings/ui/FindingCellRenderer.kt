package com.android.tools.idea.play.findings.ui

import com.android.tools.adtui.common.ColoredIconGenerator
import com.android.tools.idea.findings.model.AppFinding
import com.intellij.ui.NewUI
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * Renders a finding as its severity icon followed by its display name.
 */
internal object FindingCellRenderer : TableCellRenderer {
  /**
   * One component is reused for every cell, so each call must reset its text, icon, colors and
   * tooltip.
   */
  private val cellComponent =
    SimpleColoredComponent().apply {
      // Opaque so the per-call background is actually painted.
      isOpaque = true
      border = JBUI.Borders.empty(2, 4)
    }

  override fun getTableCellRendererComponent(
    table: JTable,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int,
  ): Component {
    // Throws ClassCastException for null or non-AppFinding values, so this column must only hold
    // findings.
    val finding = value as AppFinding

    val originalIcon = finding.severity.icon

    with(cellComponent) {
      // A bit clunky to reset state in Java component.
      clear()
      icon =
        if (isSelected && !NewUI.isEnabled()) {
          // When row is selected, apply the table selection foreground color to the icon.
          // The cell text already uses the correct color by adding the text with SimpleTextAttributes
          ColoredIconGenerator.generateColoredIcon(originalIcon, table.selectionForeground)
        } else {
          originalIcon
        }
      append(finding.displayName, SimpleTextAttributes.REGULAR_ATTRIBUTES)
      toolTipText = finding.displayName
      // Set on every call because the shared component keeps the previous cell's colors otherwise.
      background = if (isSelected) table.selectionBackground else table.background
      foreground = if (isSelected) table.selectionForeground else table.foreground
    }

    return cellComponent
  }
}
