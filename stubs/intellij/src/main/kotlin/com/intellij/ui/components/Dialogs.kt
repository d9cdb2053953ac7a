// Stand-in for the IntelliJ Platform's com.intellij.ui.components dialog builder: a dialog showing [panel] with the
// given actions as its buttons.
package com.intellij.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

fun dialog(
  title: String,
  panel: JComponent,
  resizable: Boolean = false,
  project: Project? = null,
  parent: Component? = null,
  createActions: (() -> List<Action>)? = null,
): DialogWrapper = object : DialogWrapper(project) {
  init {
    this.title = title
    init()
  }

  override fun createCenterPanel(): JComponent = panel

  override fun createSouthPanel(): JComponent? =
    createActions?.let { actions -> JPanel(FlowLayout(FlowLayout.RIGHT)).apply { actions().forEach { add(JButton(it)) } } }
      ?: super.createSouthPanel()
}

/** A dialog showing [panel], [focusedComponent] focused; OK checks a [com.intellij.openapi.ui.DialogPanel]'s fields and applies it. */
fun dialog(title: String, panel: JComponent, resizable: Boolean, focusedComponent: JComponent?): DialogWrapper = object : DialogWrapper(null as Project?) {
  init {
    this.title = title
    isResizable = resizable
    init()
  }

  override fun createCenterPanel(): JComponent = panel.also { focusedComponent?.let { c -> javax.swing.SwingUtilities.invokeLater { c.requestFocusInWindow() } } }

  override fun doValidateAll() = (panel as? com.intellij.openapi.ui.DialogPanel)?.validateAll().orEmpty()

  override fun doOKAction() {
    (panel as? com.intellij.openapi.ui.DialogPanel)?.apply()
    super.doOKAction()
  }
}
