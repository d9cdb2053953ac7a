/*
 * Shows a throwable's full stack trace as read-only text in a scrollable dialog, built from a
 * single text area inside a scroll pane.
 */
package com.android.studio.ml.bot.action.transform

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.ScrollPaneFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Dialog that displays a stack trace from an exception
 */
internal class ShowStackTraceDialogWrapper(project: Project, private val throwable: Throwable) :
  DialogWrapper(project, false) {
  /**
   * DialogWrapper's init() builds the dialog and calls createCenterPanel, which reads throwable,
   * already set by the constructor.
   */
  init {
    init()
  }

  override fun createCenterPanel(): JComponent {
    val panel = JPanel(BorderLayout())

    val textArea = JTextArea(throwable.stackTraceToString())
    textArea.isEditable = false
    textArea.rows = 40
    textArea.columns = 70

    val scrollView = ScrollPaneFactory.createScrollPane(textArea)

    panel.add(scrollView)

    return panel
  }
}
