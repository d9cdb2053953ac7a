/*
 * Keeps a text area and one command phase of the shared template model in step in both directions.
 * Typing writes the trimmed, non-blank lines back with this panel as the source, so the panel's
 * own model listener skips that echo. Changes made by other editors rewrite the text, and the
 * updatingText flag stops that rewrite from being sent back as an edit.
 */
package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** The command list of one [phase] of the launch template, one command a line. */
class DapPhaseField(private val model: DapLaunchTemplateModel, private val phase: DapCommandPhase) : JPanel(BorderLayout()), Disposable {
  private val textArea = JTextArea(3, 60)
  private var updatingText = false
  private val modelListener: (Any) -> Unit = { source -> if (source !== this) refresh() }

  init {
    add(JLabel(phase.title + ":").apply { toolTipText = phase.description }, BorderLayout.NORTH)
    add(JScrollPane(textArea), BorderLayout.CENTER)
    // Filled before either listener is attached, so the initial text never writes to the model.
    refresh()
    model.addListener(modelListener)
    textArea.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = textChanged()
      override fun removeUpdate(e: DocumentEvent) = textChanged()
      override fun changedUpdate(e: DocumentEvent) = textChanged()
    })
  }

  /** The field's text: the phase's commands, one a line. */
  var text: String
    get() = textArea.text
    set(value) { textArea.text = value }

  private fun refresh() {
    val lines = DapCardResolver.phaseList(model.template(), phase.key)
    // Text "a\n\n b " reads as [a, b], so a phase holding [a, b] leaves the user's spacing and
    // caret untouched.
    if (lines == currentLines()) return
    updatingText = true
    try {
      textArea.text = lines.joinToString("\n")
    }
    finally {
      updatingText = false
    }
  }

  private fun currentLines() = textArea.text.lines().map { it.trim() }.filter { it.isNotEmpty() }

  private fun textChanged() {
    // A blank text gives no lines, which removes the phase key from the template.
    if (!updatingText) DapCardResolver.writePhaseList(model, phase.key, currentLines(), this)
  }

  override fun dispose() = model.removeListener(modelListener)
}
