// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopupFactory: popups as plain undecorated
// (or, with a title, decorated) Swing dialogs over the focused window.
package com.intellij.openapi.ui.popup

import java.awt.BorderLayout
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel

abstract class JBPopupFactory {
  abstract fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder

  companion object {
    private val instance = object : JBPopupFactory() {
      override fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) =
        Builder(content, preferableFocusComponent)
    }

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }

  private class Builder(val content: JComponent, val focus: JComponent?) : ComponentPopupBuilder {
    var title: String? = null
    var adText: String? = null
    var modal = false
    var requestFocus = false
    var resizable = false

    override fun setTitle(title: String?) = apply { this.title = title }
    override fun setAdText(text: String?) = apply { adText = text }
    override fun setModalContext(modal: Boolean) = apply { this.modal = modal }
    override fun setRequestFocus(requestFocus: Boolean) = apply { this.requestFocus = requestFocus }
    override fun setResizable(resizable: Boolean) = apply { this.resizable = resizable }
    override fun setMovable(movable: Boolean) = this
    override fun createPopup(): JBPopup = Popup(this)
  }

  private class Popup(private val builder: Builder) : JBPopup {
    private var dialog: JDialog? = null

    override val isVisible: Boolean
      get() = dialog?.isVisible == true

    private fun open(place: (JDialog) -> Unit) {
      val window = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)
      dialog = window
      window.isUndecorated = builder.title == null
      builder.title?.let { window.title = it }
      window.isModal = builder.modal
      window.isResizable = builder.resizable
      window.contentPane.add(builder.content, BorderLayout.CENTER)
      builder.adText?.let { window.contentPane.add(JLabel(it), BorderLayout.SOUTH) }
      window.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) = cancel()
      })
      // Escape cancels the popup, as in the IDE.
      window.rootPane.registerKeyboardAction(
        { cancel() }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
      window.pack()
      place(window)
      if (builder.requestFocus) (builder.focus ?: builder.content).requestFocusInWindow()
      window.isVisible = true
    }

    override fun showUnderneathOf(component: Component) = open { window ->
      val at = component.locationOnScreen
      window.setLocation(at.x, at.y + component.height)
    }

    override fun showInFocusCenter() = open { window -> window.setLocationRelativeTo(window.owner) }

    override fun closeOk(e: InputEvent?) = cancel()

    override fun cancel() {
      dialog?.dispose()
      dialog = null
    }
  }
}
