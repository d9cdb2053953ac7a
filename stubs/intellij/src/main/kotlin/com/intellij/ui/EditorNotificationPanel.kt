// Stand-in for the IntelliJ Platform's com.intellij.ui.EditorNotificationPanel: a coloured bar with a text and link buttons.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel(status: Status) : JPanel(BorderLayout()) {
  /** A banner above [fileEditor]. */
  constructor(fileEditor: com.intellij.openapi.fileEditor.FileEditor?, status: Status) : this(status)

  enum class Status(val background: Color) { Error(Color(0xF8, 0xD7, 0xDA)), Warning(Color(0xFF, 0xF3, 0xCD)), Info(Color(0xDB, 0xE9, 0xF7)) }

  private val label = JLabel()
  private val links = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false }

  init {
    background = status.background
    border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
    add(label, BorderLayout.WEST)
    add(links, BorderLayout.CENTER)
  }

  var text: String
    get() = label.text
    @JvmName("setTextValue") set(value) { label.text = value }

  /** The Java form of setting [text], as the platform's Java class offers it. */
  fun setText(text: String) { label.text = text }

  /** Adds a close button that runs [action]. */
  fun setCloseAction(action: Runnable) {
    add(JButton("\u00d7").apply { isBorderPainted = false; isContentAreaFilled = false; addActionListener { action.run() } }, BorderLayout.EAST)
  }

  /** Adds a link that runs [action] when clicked. */
  fun createActionLabel(text: String, action: Runnable): JButton = JButton(text).apply {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color(0x28, 0x5C, 0xC4)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener { action.run() }
    links.add(this)
  }

  /** Adds a link that runs the registered action [actionId]. */
  fun createActionLabel(text: String, actionId: String): JButton = createActionLabel(text, Runnable {
    val action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId) ?: return@Runnable
    val event = com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("EditorNotificationPanel", null) { null }
    action.actionPerformed(event)
  })
}
