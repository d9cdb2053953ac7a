// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogWrapper: a modal Swing dialog with OK and Cancel.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.WindowConstants

/**
 * A dialog whose content is [createCenterPanel] (made by [init]). OK runs [doValidateAll]: errors are shown and keep
 * the dialog open, else [doOKAction] runs, which closes it. A dialog with a [getDimensionServiceKey] opens again
 * with the bounds it was closed with.
 */
abstract class DialogWrapper protected constructor(project: Project?) {
  /** [canBeParent]: whether other dialogs may open over this one (they always may, in this host). */
  protected constructor(project: Project?, canBeParent: Boolean) : this(project)

  /** A dialog over [parent]'s window. */
  protected constructor(parent: java.awt.Component, canBeParent: Boolean) : this(null as Project?)

  /** The size the dialog first opens with, when it has no remembered one. */
  protected open fun getInitialSize(): Dimension? = null

  /** Disposed when the dialog closes. */
  protected val myDisposable: Disposable = Disposer.newDisposable("DialogWrapper")

  var title: String = ""
    set(value) {
      field = value
      dialog?.title = value
    }

  /** Whether the dialog blocks the other windows while it shows. */
  var isModal: Boolean = true

  var isResizable: Boolean = true

  private var exitCode = CANCEL_EXIT_CODE
  private var centerPanel: JComponent? = null
  private var size: Dimension? = null
  private var dialog: JDialog? = null
  private val errorLabel = JLabel().apply { foreground = Color(0xC6, 0x28, 0x28) }

  protected abstract fun createCenterPanel(): JComponent?

  /** Makes the dialog's content; subclasses call it from their constructor. */
  protected fun init() {
    centerPanel = createCenterPanel()
  }

  fun setSize(width: Int, height: Int) {
    size = Dimension(width, height)
  }

  /** The help topic of the dialog (this host shows no help). */
  protected open fun getHelpId(): String? = null

  /** The component that gets the focus when the dialog opens. */
  open fun getPreferredFocusedComponent(): JComponent? = null

  /** The key under which the dialog's bounds are kept between openings; null keeps none. */
  protected open fun getDimensionServiceKey(): String? = null

  protected open fun doValidate(): ValidationInfo? = null

  protected open fun doValidateAll(): List<ValidationInfo> = listOfNotNull(doValidate())

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  private var okButton: JButton? = null

  /** An action of the dialog's button row; [doAction] runs when its button is pressed. */
  protected abstract class DialogWrapperAction(name: String) : javax.swing.AbstractAction(name) {
    protected abstract fun doAction(e: java.awt.event.ActionEvent)

    override fun actionPerformed(e: java.awt.event.ActionEvent) = doAction(e)
  }

  /** Validates and, when nothing is wrong, runs [doOKAction]. */
  protected val okAction: javax.swing.Action = object : javax.swing.AbstractAction("OK") {
    override fun actionPerformed(e: java.awt.event.ActionEvent) = okPressed()
  }

  protected val cancelAction: javax.swing.Action = object : javax.swing.AbstractAction("Cancel") {
    override fun actionPerformed(e: java.awt.event.ActionEvent) = doCancelAction()
  }

  /** The buttons of the dialog's row, in order. */
  protected open fun createActions(): Array<javax.swing.Action> = arrayOf(okAction, cancelAction)

  fun setOKButtonText(text: String) {
    okAction.putValue(javax.swing.Action.NAME, text)
  }

  var isOKActionEnabled: Boolean
    get() = okAction.isEnabled
    set(value) {
      okAction.isEnabled = value
    }

  /** Fits the window to its content. */
  fun pack() {
    dialog?.pack()
  }

  /** The row under the content: the validation message and the buttons of [createActions]. */
  protected open fun createSouthPanel(): JComponent? {
    val buttons = createActions().map { action -> JButton(action).also { if (action === okAction) okButton = it } }
    return JPanel(BorderLayout()).apply {
      border = BorderFactory.createEmptyBorder(4, 10, 8, 10)
      add(errorLabel, BorderLayout.CENTER)
      add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { buttons.forEach { add(it) } }, BorderLayout.EAST)
    }
  }

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog?.let { window ->
      getDimensionServiceKey()?.let { bounds[it] = window.bounds }
      window.dispose()
    }
    dialog = null
    Disposer.dispose(myDisposable)
  }

  /** Shows the dialog, modal. */
  fun show() {
    showAndGet()
  }

  /** The dialog's content (its center panel). */
  val contentPanel: JComponent?
    get() = centerPanel

  /** Presses the default button (OK): the dialog closes with OK when its checks pass. */
  fun clickDefaultButton() = okPressed()

  /**
   * Shows the dialog (modal unless [isModal] is off) and tells whether it was closed with OK (a non-modal one: false).
   * A headless run shows no window: it tells how the dialog was closed already ([clickDefaultButton]).
   */
  fun showAndGet(): Boolean {
    if (java.awt.GraphicsEnvironment.isHeadless()) return exitCode == OK_EXIT_CODE
    val window = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, title)
    dialog = window
    window.isModal = isModal
    window.isResizable = isResizable
    window.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = doCancelAction()
    })
    window.contentPane.add(centerPanel ?: JPanel(), BorderLayout.CENTER)
    createSouthPanel()?.let { window.contentPane.add(it, BorderLayout.SOUTH) }
    window.rootPane.defaultButton = okButton
    window.rootPane.putClientProperty(DialogWrapper::class.java, this)
    window.pack()
    (size ?: getInitialSize())?.let { window.size = Dimension(maxOf(it.width, window.width), maxOf(it.height, window.height)) }
    window.setLocationRelativeTo(window.owner)
    getDimensionServiceKey()?.let { bounds[it] }?.let { window.bounds = it }
    window.isVisible = true
    return exitCode == OK_EXIT_CODE
  }

  /** Shows [text] where OK shows a failed validation's messages; null clears it. */
  protected fun setErrorText(text: String?) {
    errorLabel.text = text?.let { "<html>$it</html>" }.orEmpty()
    errorLabel.revalidate()
  }

  private fun okPressed() {
    val errors = doValidateAll()
    if (errors.isEmpty()) {
      errorLabel.text = ""
      doOKAction()
      return
    }
    errorLabel.text = errors.joinToString("<br>", "<html>", "</html>") { it.message }
    errors.firstNotNullOfOrNull { it.component }?.requestFocusInWindow()
    errorLabel.revalidate()
  }

  companion object {
    const val OK_EXIT_CODE: Int = 0
    const val CANCEL_EXIT_CODE: Int = 1

    private val bounds = HashMap<String, Rectangle>()

    /** The shown dialog holding [component], if any. */
    @JvmStatic
    fun findInstance(component: java.awt.Component?): DialogWrapper? =
      component?.let { javax.swing.SwingUtilities.getRootPane(it)?.getClientProperty(DialogWrapper::class.java) as? DialogWrapper }
  }
}
