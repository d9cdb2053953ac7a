/*
 * A Swing panel that shows a bold title and an arrow button in a header row above a content
 * component, which it shows or hides. One flag holds the state, and setExpanded applies every
 * visual change from it: content visibility, icon, tooltip, header cursor and header border. It
 * then re-lays out the panel and notifies the callback. Clicking the header only expands it, while
 * the button toggles both ways. When collapsed, the minimum size shrinks to the header's height.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.views.constants.Theme
import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class CollapsiblePanel(
  title: String,
  private val content: JComponent,
  initiallyCollapsed: Boolean,
  private val onStateChange: (isExpanded: Boolean) -> Unit,
) : JBPanel<CollapsiblePanel>(BorderLayout()) {
  private val headerPanel: JPanel
  private val toggleButton: JButton
  private var isExpanded: Boolean
  private val contentPadding = BorderFactory.createEmptyBorder(0, 5, 8, 5)

  init {
    headerPanel = JPanel(BorderLayout()).apply {
      border = contentPadding // Provides padding for the entire header and bottom edge.

      // The header is clickable only while collapsed, so the hand cursor starts only in that
      // state; setExpanded keeps it in step afterwards.
      if (initiallyCollapsed) {
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      }

      addMouseListener(object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
          // Only trigger if the panel is collapsed.
          if (!isExpanded) {
            toggleExpansion()
          }
        }
      })
    }

    // The header listener reads this flag only when a click happens, so assigning it after the
    // listener is built is fine.
    isExpanded = !initiallyCollapsed
    val titleLabel = JLabel(title).apply { font = font.deriveFont(Font.BOLD) }

    toggleButton = JButton().apply {
      isBorderPainted = false
      isContentAreaFilled = false
      isFocusable = true
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      preferredSize = Dimension(24, 24)
      margin = JBUI.emptyInsets()
      toolTipText = getToggleTooltip(isExpanded)
      icon = getToggleIcon(isExpanded)
      addActionListener { toggleExpansion() }
    }

    headerPanel.add(titleLabel, BorderLayout.CENTER)
    headerPanel.add(toggleButton, BorderLayout.EAST)

    add(headerPanel, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)

    // The initial state is applied directly here, so onStateChange is not fired during
    // construction.
    content.isVisible = isExpanded
    if (isExpanded) {
      val bottomBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.Color.SPLIT_PANE_DIVIDER)
      headerPanel.border = BorderFactory.createCompoundBorder(bottomBorder, contentPadding)
    }
  }

  fun isExpanded(): Boolean = isExpanded

  fun toggleExpansion() {
    setExpanded(!isExpanded)
  }

  fun setExpanded(expand: Boolean) {
    // The early return means onStateChange fires only on a real transition; repeated calls with
    // the same value do nothing.
    if (expand == isExpanded) return
    isExpanded = expand

    content.isVisible = isExpanded
    toggleButton.icon = getToggleIcon(isExpanded)
    toggleButton.toolTipText = getToggleTooltip(isExpanded)

    headerPanel.cursor = if (expand) Cursor.getDefaultCursor() else Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

    // When expanded, draw a line at the bottom of the header. When collapsed, this line is
    // omitted.
    val bottomBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.Color.SPLIT_PANE_DIVIDER)
    headerPanel.border = if (isExpanded) {
      BorderFactory.createCompoundBorder(bottomBorder, contentPadding)
    } else {
      contentPadding
    }

    // Hiding or showing the content changes the layout size, so revalidate is needed before
    // repainting.
    revalidate()
    repaint()
    onStateChange(isExpanded)
  }

  /**
   * While collapsed, the minimum is width 0 and the header's preferred height plus the panel's
   * insets. For example, a header 32 high with no insets gives 0x32, letting a parent layout
   * squeeze the panel down to just its header.
   */
  override fun getMinimumSize(): Dimension =
    if (!isExpanded) {
      val headerPrefSize = headerPanel.preferredSize
      val panelInsets = insets ?: JBUI.emptyInsets()
      Dimension(0, headerPrefSize.height + panelInsets.top + panelInsets.bottom)
    } else {
      super.getMinimumSize()
    }

  /**
   * The arrow points down while expanded and up while collapsed.
   */
  private fun getToggleIcon(isExpanded: Boolean): Icon =
    if (isExpanded) AllIcons.General.ArrowDown else AllIcons.General.ArrowUp

  private fun getToggleTooltip(isExpanded: Boolean): String =
    if (isExpanded) "Collapse Panel" else "Expand Panel"
}
