package com.android.studio.ml.bot.action.aipopup.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * A small popup that asks the user for a request: a prompt line, a text field and Send. Sending closes it and hands
 * the text to the registered callback; an empty text is not sent.
 */
class ContextualEditorBalloon private constructor(private val disclaimer: String?, private val showCloseButton: Boolean) {
  private val panel = JPanel(BorderLayout(4, 4)).apply { border = BorderFactory.createEmptyBorder(8, 8, 8, 8) }
  private val field = JTextField(40)
  private var popup: JBPopup? = null

  fun register(
    prompt: String,
    promptIcon: Icon? = null,
    placeholder: String? = null,
    isShortcutsEnabled: Boolean = false,
    onSend: (String) -> Unit,
  ) {
    val send = {
      val query = field.text.trim()
      if (query.isNotEmpty()) {
        popup?.cancel()
        onSend(query)
      }
    }
    panel.add(JLabel(prompt, promptIcon, JLabel.LEADING), BorderLayout.NORTH)
    field.toolTipText = placeholder
    panel.add(field, BorderLayout.CENTER)
    if (isShortcutsEnabled) field.addActionListener { send() }
    panel.add(JButton("Send").apply { addActionListener { send() } }, BorderLayout.EAST)
    val hints = listOfNotNull(placeholder, disclaimer)
    if (hints.isNotEmpty()) panel.add(JLabel(hints.joinToString("  ")).apply { foreground = Color.GRAY }, BorderLayout.SOUTH)
  }

  /** The same request asked for by [title]: [placeholderText] (else [infoText]) hints at what to type; Enter sends. */
  fun register(title: String, placeholderText: String? = null, infoText: String? = null, onSend: (String) -> Unit) =
    register(prompt = title, placeholder = placeholderText ?: infoText, isShortcutsEnabled = true, onSend = onSend)

  /** Shows the popup over the window in focus; the data context's editor is where the request applies. */
  fun show(dataContext: DataContext) {
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, field)
      .setTitle(if (showCloseButton) "" else null)
      .setRequestFocus(true)
      .createPopup()
      .also { it.showInFocusCenter() }
  }

  /** Shows the popup at [point] (on [position]'s side of it). */
  fun show(point: com.intellij.ui.awt.RelativePoint, position: com.intellij.openapi.ui.popup.Balloon.Position) {
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, field)
      .setTitle(if (showCloseButton) "" else null)
      .setRequestFocus(true)
      .createPopup()
      .also {
        val at = point.point
        val size = panel.preferredSize
        val corner = when (position) {
          com.intellij.openapi.ui.popup.Balloon.Position.above -> Point(at.x, at.y - size.height)
          com.intellij.openapi.ui.popup.Balloon.Position.atLeft -> Point(at.x - size.width, at.y)
          else -> at
        }
        it.show(com.intellij.ui.awt.RelativePoint(point.component, corner))
      }
  }

  companion object {
    fun contextualEditorBalloon(
      disclaimer: String? = null,
      showCloseButton: Boolean = true,
      init: ContextualEditorBalloon.() -> Unit,
    ): ContextualEditorBalloon = ContextualEditorBalloon(disclaimer, showCloseButton).apply(init)
  }
}
