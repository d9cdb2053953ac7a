/*
 * Builds the omnibox row, with a mode combo box, a text field, and a regex box next to a status
 * label, and forwards user input to a Listener. Every mode change goes through the mode property.
 * The combo box writes it, and its setter then syncs the box, the regex box's visibility, the
 * tooltip and the status, and notifies callbacks added through addModeChangeListener. In search
 * mode, every document change and every regex toggle reports the query. What Enter does depends on
 * the mode.
 */
package com.android.tools.sherlock.common.system.views.topbar

import com.android.tools.sherlock.common.system.views.topbar.omnibox.OmniboxMode
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The trace's omnibox: in [OmniboxMode.Type.SEARCH] mode the text searches the slices as it is typed (Enter and
 * Shift+Enter move through the results, Escape dismisses), in [OmniboxMode.Type.SQL] mode Enter runs it as SQL.
 */
class TraceSearchPanel(private val listener: Listener, private val project: Project) : JPanel(BorderLayout()) {
  interface Listener {
    fun onQueryChanged(query: String, isRegex: Boolean)

    fun onNavigate(isNext: Boolean)

    fun onDismiss()

    fun onExecuteSqlQuery(sqlQuery: String)
  }

  private val modeBox = JComboBox(OmniboxMode.Type.entries.toTypedArray())
  val textField = JTextField(30)
  private val regexBox = JCheckBox("Regex")
  val statusLabel = JLabel()
  /**
   * These callbacks run after every real mode change, in the order they were added.
   */
  private val modeListeners = mutableListOf<() -> Unit>()

  /** The current mode. */
  var mode: OmniboxMode.Type = OmniboxMode.Type.SEARCH
    set(value) {
      // The equality check ends the loop in which setting modeBox.selectedItem fires the combo
      // box's action listener, which sets mode again.
      if (field == value) return
      field = value
      modeBox.selectedItem = value
      // The regex option applies only to search, so it is hidden in SQL mode.
      regexBox.isVisible = value == OmniboxMode.Type.SEARCH
      textField.toolTipText = value.placeholder
      // The status is cleared because a result count or running message from the other mode no
      // longer applies.
      statusLabel.text = ""
      modeListeners.forEach { it() }
    }

  init {
    isOpaque = false
    textField.toolTipText = mode.placeholder
    add(modeBox, BorderLayout.WEST)
    add(textField, BorderLayout.CENTER)
    add(JPanel().apply {
      isOpaque = false
      add(regexBox)
      add(statusLabel)
    }, BorderLayout.EAST)
    modeBox.addActionListener { mode = modeBox.selectedItem as OmniboxMode.Type }
    regexBox.addActionListener { if (mode == OmniboxMode.Type.SEARCH) listener.onQueryChanged(textField.text, regexBox.isSelected) }
    // Each insertion, removal or attribute change reports the whole text, so a search runs on
    // every keystroke. In SQL mode, typing reports nothing.
    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = changed()

      override fun removeUpdate(e: DocumentEvent) = changed()

      override fun changedUpdate(e: DocumentEvent) = changed()

      private fun changed() {
        if (mode == OmniboxMode.Type.SEARCH) listener.onQueryChanged(textField.text, regexBox.isSelected)
      }
    })
    textField.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        when (e.keyCode) {
          // In SQL mode, Enter runs the text. Otherwise, Enter moves to the next result and
          // Shift+Enter to the previous one.
          KeyEvent.VK_ENTER ->
            if (mode == OmniboxMode.Type.SQL) listener.onExecuteSqlQuery(textField.text) else listener.onNavigate(!e.isShiftDown)
          KeyEvent.VK_ESCAPE -> listener.onDismiss()
        }
      }
    })
  }

  fun addModeChangeListener(listener: () -> Unit) {
    modeListeners += listener
  }

  fun requestSearchFocus() {
    textField.requestFocusInWindow()
    textField.selectAll()
  }

  /** Shows "[currentIndex] of [totalResults]" (1-based); nothing for no search, "No results" for none found. */
  fun updateSearchStatus(currentIndex: Int, totalResults: Int) {
    statusLabel.text = when {
      // With empty text, no index and no results, nothing is shown. An index of 2 with 5 results
      // shows "3 of 5".
      currentIndex < 0 && totalResults == 0 && textField.text.isEmpty() -> ""
      totalResults == 0 -> "No results"
      else -> "${currentIndex + 1} of $totalResults"
    }
  }

  /** Shows whether the SQL typed is running. */
  fun setQueryRunning(running: Boolean) {
    // The field is disabled while SQL runs and stays disabled until setQueryRunning(false).
    textField.isEnabled = !running
    statusLabel.text = if (running) "Running..." else ""
  }
}
