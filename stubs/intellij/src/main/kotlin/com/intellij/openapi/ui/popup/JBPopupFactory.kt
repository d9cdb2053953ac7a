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

  /** Below the caret of [editor] (its text area), else below the editor's top left corner. */
  open fun guessBestPopupLocation(editor: com.intellij.openapi.editor.Editor): com.intellij.ui.awt.RelativePoint {
    // Only a scroll pane over a text area gives a caret point here; the IDE places the popup by
    // the caret in any editor.
    val area = (editor.component as? javax.swing.JScrollPane)?.viewport?.view as? javax.swing.JTextArea
    val caret = area?.let { runCatching { it.modelToView2D(editor.caretModel.offset) }.getOrNull() }
    return if (area != null && caret != null) com.intellij.ui.awt.RelativePoint(area, java.awt.Point(caret.x.toInt(), (caret.y + caret.height).toInt()))
    else com.intellij.ui.awt.RelativePoint(editor.component, java.awt.Point(0, 0))
  }

  /** A balloon: [content] in an undecorated window, hidden by a click on it. */
  open fun createBalloonBuilder(content: JComponent): BalloonBuilder = object : BalloonBuilder {
    private var fill: java.awt.Color? = null

    override fun setFillColor(color: java.awt.Color) = apply { fill = color }

    override fun createBalloon(): Balloon = object : Balloon {
      private val listeners = mutableListOf<JBPopupListener>()
      private var window: javax.swing.JWindow? = null
      override var isDisposed = false

      override fun addListener(listener: JBPopupListener) { listeners += listener }

      override fun show(target: com.intellij.ui.awt.RelativePoint, position: Balloon.Position) {
        val owner = javax.swing.SwingUtilities.getWindowAncestor(target.component)
        val w = javax.swing.JWindow(owner)
        window = w
        fill?.let { content.background = it; content.isOpaque = true }
        content.border = javax.swing.BorderFactory.createLineBorder(java.awt.Color.GRAY)
        w.contentPane.add(content)
        w.pack()
        val at = if (target.component.isShowing) target.screenPoint else java.awt.Point(0, 0)
        // Only above moves the balloon; atLeft and atRight sit under the target's point as below
        // does, unlike the IDE, which puts them beside the target.
        w.setLocation(at.x, if (position == Balloon.Position.above) at.y - w.height else at.y)
        content.addMouseListener(object : java.awt.event.MouseAdapter() {
          override fun mouseClicked(e: java.awt.event.MouseEvent) = hide()
        })
        w.isVisible = true
      }

      override fun hide() {
        isDisposed = true
        window?.dispose() ?: return
        window = null
        listeners.forEach { it.onClosed(LightweightWindowEvent(this)) }
      }
    }
  }

  /** A list of [items] in a popup; choosing one (double click or Enter) closes it and calls the chosen callback. */
  open fun <T> createPopupChooserBuilder(items: List<T>): IPopupChooserBuilder<T> = ChooserBuilder(this, items)

  private class ChooserBuilder<T>(private val factory: JBPopupFactory, items: List<T>) : IPopupChooserBuilder<T> {
    private val list = javax.swing.JList(java.util.Vector(items))
    private var title: String? = null
    private var callback: (T) -> Unit = {}

    override fun setVisibleRowCount(visibleRowCount: Int) = apply { list.visibleRowCount = visibleRowCount }
    override fun setSelectionMode(selection: Int) = apply { list.selectionMode = selection }
    override fun setSelectedValue(preselection: T?, shouldScroll: Boolean) = apply { list.setSelectedValue(preselection, shouldScroll) }
    override fun setItemChosenCallback(callback: (T) -> Unit) = apply { this.callback = callback }
    override fun setRenderer(renderer: javax.swing.ListCellRenderer<in T>) = apply { list.cellRenderer = renderer }
    // Filtering is ignored here, so the list has no speed search, unlike the IDE's chooser, which
    // filters items by these names as the user types.
    override fun setNamerForFiltering(namer: (T) -> String) = this
    override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean) = this
    override fun setTitle(title: String) = apply { this.title = title }

    override fun createPopup(): JBPopup {
      val popup = factory.createComponentPopupBuilder(javax.swing.JScrollPane(list), list).setTitle(title).setRequestFocus(true).createPopup()
      fun choose() {
        val chosen = list.selectedValue ?: return
        popup.cancel()
        callback(chosen)
      }
      list.addMouseListener(object : java.awt.event.MouseAdapter() {
        override fun mouseClicked(e: java.awt.event.MouseEvent) { if (e.clickCount == 2) choose() }
      })
      list.registerKeyboardAction({ choose() }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED)
      return popup
    }
  }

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
    /**
     * Movability is ignored here; the IDE's popup can be dragged when movable.
     */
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

    override fun show(point: com.intellij.ui.awt.RelativePoint) = open { window ->
      val at = point.screenPoint
      val screen = window.graphicsConfiguration.bounds
      window.setLocation(at.x.coerceAtMost(screen.x + screen.width - window.width),
        if (at.y + window.height > screen.y + screen.height) at.y - window.height else at.y)
    }

    /**
     * Closing with OK is the same as cancelling here, unlike the IDE, which tells its popup
     * listeners that the popup closed with OK.
     */
    override fun closeOk(e: InputEvent?) = cancel()

    override fun setLocation(screenPoint: java.awt.Point) {
      dialog?.location = screenPoint
    }

    override fun pack(width: Boolean, height: Boolean) {
      val window = dialog ?: return
      val preferred = window.preferredSize
      window.setSize(if (width) preferred.width else window.width, if (height) preferred.height else window.height)
      window.validate()
    }

    override fun cancel() {
      dialog?.dispose()
      dialog = null
    }
  }
}
