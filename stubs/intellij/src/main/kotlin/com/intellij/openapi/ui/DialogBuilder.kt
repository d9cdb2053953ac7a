// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogBuilder: a dialog put together from a panel, a
// title and buttons (a DialogWrapper).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Action
import javax.swing.JComponent

class DialogBuilder(private val project: Project?) {
  private var centerPanel: JComponent? = null
  private var title = ""
  private var okOnly = false

  fun setCenterPanel(panel: JComponent) {
    centerPanel = panel
  }

  fun setTitle(title: String) {
    this.title = title
  }

  /** The dialog gets an OK button (and no Cancel). */
  fun addOkAction() {
    okOnly = true
  }

  /** Shows the dialog; a headless run shows no window and prints the title and the panel's text instead. */
  fun show() {
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      println("dialog: $title")
      centerPanel?.let { texts(it) }?.forEach { println(it) }
      return
    }
    val builder = this
    object : DialogWrapper(project) {
      init {
        title = builder.title
        init()
      }

      override fun createCenterPanel(): JComponent? = builder.centerPanel

      override fun createActions(): Array<Action> = if (builder.okOnly) arrayOf(okAction) else super.createActions()
    }.show()
  }

  private fun texts(component: java.awt.Component): List<String> =
    when (component) {
      is javax.swing.text.JTextComponent -> listOf(component.text)
      is java.awt.Container -> component.components.flatMap { texts(it) }
      else -> emptyList()
    }
}
