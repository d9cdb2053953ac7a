package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.intellij.ui.RelativeFont
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.AbstractDocument
import javax.swing.text.DefaultCaret
import javax.swing.text.View
import kotlin.math.ceil

/**
 * A simple panel to display key-value pairs in a two-column grid format.
 * Example:
 *       ID                 123
 *       wallDuration       2.4 ms
 *       selfDuration       409.0 us
 *       depth              0
 *
 * Supports optional header-like titles that span the full width using [addTitle].
 * The value column is word-wrapping and will grow to fill the remaining horizontal space,
 * expanding vertically for long text. A minimum value width of [MIN_VALUE_WIDTH_PX] pixels is
 * temporarily enforced.
 *
 * It also supports simple HTML content for values via the <html> tag.
 */
internal class KeyValueGridPanel : JBPanel<KeyValueGridPanel>(GridBagLayout()) {
  /**
   * Grid row for the next add; each add method uses and then increments it, so rows follow call
   * order.
   */
  private var currentRowId = 0
  /**
   * Shared by all rows; only gridy changes per add, as GridBagLayout keeps its own copy of the
   * constraints.
   */
  private val labelConstraints = GridBagConstraints().apply {
    gridx = 0
    anchor = GridBagConstraints.NORTHWEST
    insets = JBUI.insets(CONTENT_VERTICAL_PADDING_PX, 0, CONTENT_VERTICAL_PADDING_PX, 10)
  }
  private val valueConstraints = GridBagConstraints().apply {
    gridx = 1
    // Labels have weightx 0, so all extra width goes to the value column.
    weightx = 1.0
    fill = GridBagConstraints.HORIZONTAL
    anchor = GridBagConstraints.NORTHWEST
    insets = JBUI.insets(CONTENT_VERTICAL_PADDING_PX, 0)
  }

  init {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(CONTAINER_PADDING_PX, 0, CONTAINER_PADDING_PX, 0)
  }

  /**
   * Add a bold title/header row spanning both columns.
   * Use to separate sections inside the panel.
   */
  fun addTitle(title: String) {
    val titleLabel = createBoldLabel(title)
    val titleConstraints = GridBagConstraints().apply {
      gridx = 0
      gridy = currentRowId
      gridwidth = 2
      weightx = 1.0
      anchor = GridBagConstraints.WEST
      insets = JBUI.insets(CONTENT_VERTICAL_PADDING_PX, 0)
    }
    add(titleLabel, titleConstraints)
    currentRowId++
  }

  /**
   * Add a row with key and value.
   * Value can be HTML content if it starts with the <html> tag.
   */
  fun addRow(labelText: String, valueText: String) {
    val label = createLabel(labelText)
    // JBLabel only renders the content as HTML if it *starts* with <html> (ignoring leading whitespace). Anything else is rendered as plain text.
    val value: JComponent = if (valueText.trim().startsWith("<html>", ignoreCase = true)) {
      JBLabel(valueText).apply {
        isCopyable = true
        toolTipText = valueText
      }
    } else {
      WrappingValueText(valueText)
    }

    labelConstraints.gridy = currentRowId
    add(label, labelConstraints)

    valueConstraints.gridy = currentRowId
    add(value, valueConstraints)

    currentRowId++
  }

  /**
   * Adds a component that spans the full width of the grid (both columns).
   */
  fun addFullWidthComponent(component: JComponent) {
    val constraints = GridBagConstraints().apply {
      gridx = 0
      gridy = currentRowId
      // REMAINDER plus HORIZONTAL fill stretches the component across both columns.
      gridwidth = GridBagConstraints.REMAINDER
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
      anchor = GridBagConstraints.NORTHWEST
      insets = JBUI.insets(CONTENT_VERTICAL_PADDING_PX, 0)
    }
    add(component, constraints)
    currentRowId++
  }

  private fun createBoldLabel(text: String): JLabel = RelativeFont.BOLD.install(JLabel(text))

  private fun createLabel(text: String): JLabel = JLabel(text)

  /**
   * A multi-line, read-only text component that word-wraps its content and grows vertically as needed.
   */
  private class WrappingValueText(text: String) : JBTextArea() {
    // NEVER_UPDATE keeps setting the text from moving the caret, which could scroll an enclosing
    // viewport.
    init {
      (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
      this.text = text
      isEditable = false
      lineWrap = true
      wrapStyleWord = true
      isOpaque = false
      border = JBUI.Borders.empty()
      // Make line selection select the whole paragraph instead of a single wrapped line.
      actionMap.put("select-line", actionMap.get("select-paragraph"))
    }

    // A look-and-feel change resets font and colour; reapplying them keeps values styled like the
    // key labels.
    override fun updateUI() {
      super.updateUI()
      font = UIUtil.getLabelFont()
      foreground = UIUtil.getLabelForeground()
    }

    override fun getPreferredSize(): Dimension {
      if (isPreferredSizeSet) return super.getPreferredSize()

      val fm = getFontMetrics(font)
      // Tabs count as tabSize spaces; empty text yields width 0.
      val textWidth = text.lines().maxOfOrNull { line ->
        fm.stringWidth(line.replace("\t", " ".repeat(tabSize)))
      } ?: 0

      // Preferred width is the unwrapped width plus slack, so with that much room the text stays
      // on one line.
      val widthWhenSingleLine = textWidth +
                                JBUI.scale(TEXT_WIDTH_SLACK_PX) +
                                insets.left +
                                insets.right

      // Width is 0 before the first layout. Example: a 300 px line in a 150 px cell is measured
      // wrapped at 150 px.
      val effectiveWidth = if (width > 0) minOf(width, widthWhenSingleLine) else widthWhenSingleLine
      return Dimension(widthWhenSingleLine, heightWhenWrappedAt(effectiveWidth))
    }

    override fun getMinimumSize(): Dimension {
      // Caps minimum width at the scaled MIN_VALUE_WIDTH_PX, so GridBagLayout can shrink the
      // column to it while keeping the wrapped height.
      val pref = preferredSize
      // Temporarily enforce MIN_VALUE_WIDTH_PX to guarantee at least that value width.
      pref.width = minOf(pref.width, JBUI.scale(MIN_VALUE_WIDTH_PX))
      return pref
    }

    override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
      val widthChanged = width != this.width
      super.setBounds(x, y, width, height)
      // If the width changes, invalidate our size so the table/grid relayouts with the
      // correct wrapped height instead of keeping the preferred size computed with
      // a different available width.
      if (widthChanged) revalidate()
    }

    private fun heightWhenWrappedAt(width: Int): Int {
      // Only AbstractDocument offers a read lock; other documents are measured unlocked.
      val doc = document as? AbstractDocument
      doc?.readLock()
      return try {
        val root = getUI().getRootView(this@WrappingValueText)
        // Unbounded height makes the root view's preferred Y span the fully wrapped height.
        root.setSize((width - insets.left - insets.right).toFloat(), Float.MAX_VALUE)
        // Rounded up so a fractional span never clips the last line.
        val wrappedHeight = ceil(root.getPreferredSpan(View.Y_AXIS).toDouble()).toInt()
        wrappedHeight + insets.top + insets.bottom
      } finally {
        doc?.readUnlock()
      }
    }
  }

  companion object {
    /** Defines how small we can collapse the value column. */
    private const val MIN_VALUE_WIDTH_PX = 100

    /** Slack for line-wrap boundary. */
    private const val TEXT_WIDTH_SLACK_PX = 2

    /** Padding applied to each content row. */
    const val CONTENT_VERTICAL_PADDING_PX = 2

    /** Padding applied to the parent panel. */
    const val CONTAINER_PADDING_PX = 4
  }
}
