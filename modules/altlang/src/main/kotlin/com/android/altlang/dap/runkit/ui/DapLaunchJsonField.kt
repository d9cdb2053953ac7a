package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The launch template as JSON text. Text that parses as a JSON object replaces the model's template; other text is
 * kept and marked invalid until it parses. Changes other editors make to the model are shown here.
 */
class DapLaunchJsonField(private val model: DapLaunchTemplateModel, private val project: Project? = null) : Disposable {
  private val textArea = JTextArea(12, 60)
  private val error = JLabel().apply { foreground = Color(0xB00020) }
  private val panel = JPanel(BorderLayout()).apply {
    add(JScrollPane(textArea), BorderLayout.CENTER)
    add(error, BorderLayout.SOUTH)
  }
  private val validityListeners = mutableListOf<() -> Unit>()
  private var updatingText = false

  /** Whether the text is a JSON object. */
  var isTextValid: Boolean = true
    private set

  private val modelListener: (Any) -> Unit = { source -> if (source !== this) refreshFromModel() }

  init {
    model.addListener(modelListener)
    textArea.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = textChanged()
      override fun removeUpdate(e: DocumentEvent) = textChanged()
      override fun changedUpdate(e: DocumentEvent) = textChanged()
    })
  }

  fun component(): JComponent = panel

  /** The text area holding the JSON. */
  val editorField: JTextArea get() = textArea

  /** The field's text. */
  var text: String
    get() = textArea.text
    set(value) { textArea.text = value }

  fun addValidityListener(listener: () -> Unit) {
    validityListeners += listener
  }

  /** Shows the model's template. */
  fun refreshFromModel() {
    updatingText = true
    try {
      textArea.text = DapLaunchJson.serialize(model.template())
    }
    finally {
      updatingText = false
    }
    setValid(true, null)
  }

  private fun textChanged() {
    if (updatingText) return
    val parsed = runCatching { DapLaunchJson.parse(textArea.text) }
    parsed.getOrNull()?.let { model.replace(it, this) }
    setValid(parsed.isSuccess, parsed.exceptionOrNull()?.message)
  }

  private fun setValid(valid: Boolean, message: String?) {
    error.text = if (valid) "" else "Not a JSON object: $message"
    if (valid == isTextValid) return
    isTextValid = valid
    validityListeners.forEach { it() }
  }

  override fun dispose() = model.removeListener(modelListener)
}
