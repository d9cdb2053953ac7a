// Stand-in for the IntelliJ Platform's com.intellij.execution.impl.ConsoleViewImpl: a read-only text pane.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/** Shows the printed text, each piece in its content type's colour; [text] is all of it, readable from any thread. */
class ConsoleViewImpl(val project: Project, viewer: Boolean) : JPanel(BorderLayout()), ConsoleView {
  private val printed = StringBuilder()
  private val pane = JTextPane().apply {
    isEditable = !viewer
    font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
  }

  init {
    add(JScrollPane(pane), BorderLayout.CENTER)
  }

  val text: String
    get() = synchronized(printed) { printed.toString() }

  override val component: JComponent
    get() = this

  override fun print(text: String, contentType: ConsoleViewContentType) {
    synchronized(printed) { printed.append(text) }
    val style = SimpleAttributeSet().also { StyleConstants.setForeground(it, contentType.color) }
    // Text goes in at once, or is queued to the EDT, without the platform's timed batching of
    // console output.
    onEdt { pane.styledDocument.insertString(pane.styledDocument.length, text, style) }
  }

  override fun clear() {
    synchronized(printed) { printed.setLength(0) }
    onEdt { pane.text = "" }
  }

  /**
   * System output types print as normal output here, where the platform gives them the system
   * content type.
   */
  override fun attachToProcess(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(
      event.text.orEmpty(),
      if (outputType == ProcessOutputType.STDERR) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.NORMAL_OUTPUT,
    )
  })

  private fun onEdt(block: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
}
