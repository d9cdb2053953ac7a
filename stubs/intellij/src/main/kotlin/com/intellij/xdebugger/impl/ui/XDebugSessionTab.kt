// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.ui.XDebugSessionTab: a session's Debug tab, plain:
// whether the program runs or where it stopped (the thread), the variables of the stopped thread's top frame as
// "name = value", and Resume, Step Over, Step Into, Step Out and Stop buttons; the values that the frame's variables show
// inline, by line (the editor shows them at the lines' ends), and Smart Step Into and Drop Frame when the process offers them.
package com.intellij.xdebugger.impl.ui

import com.intellij.xdebugger.XDebugSessionImpl
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Builds a plain Swing Debug window for one session: stepping buttons, a status label, the top
 * frame's variables and their inline values, plus any tabs the process's layouter adds through
 * layoutUi. Buttons act on the session's current suspend context, and each session change reruns
 * refresh on the Swing thread, which recomputes both lists. Inline values are listed here rather
 * than drawn in the editor.
 */
class XDebugSessionTab(private val session: XDebugSessionImpl) {
  private val status = JLabel()
  private val resume = JButton("Resume")
  private val stepOver = JButton("Step Over")
  private val stepInto = JButton("Step Into")
  private val stepOut = JButton("Step Out")
  private val stop = JButton("Stop")
  private val smartStepInto = JButton("Smart Step Into")
  private val dropFrame = JButton("Drop Frame")

  /** The values shown inline, one row per line: "file:line  name = value  name = value". */
  val inlineValues = DefaultListModel<String>()

  /** The top frame's variables, "name = value", as shown. */
  val variables = DefaultListModel<String>()

  private val debugger: JComponent = JPanel(BorderLayout()).apply {
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      add(resume)
      add(stepOver)
      add(stepInto)
      add(stepOut)
      add(smartStepInto)
      add(dropFrame)
      add(stop)
      add(status)
    }, BorderLayout.NORTH)
    add(JScrollPane(JList(variables)), BorderLayout.CENTER)
    add(JScrollPane(JList(inlineValues)).apply { border = javax.swing.BorderFactory.createTitledBorder("Inline values") }, BorderLayout.SOUTH)
  }

  /** The Debug window: the debugger's tab, then the tabs the process adds (its layouter's contents). */
  val component = javax.swing.JTabbedPane().apply { addTab("Debugger", debugger) }

  /**
   * Adds the process's extra contents as plain tabs beside the debugger's; selectAndFocus only
   * selects the tab and ignores requestFocus and forced.
   */
  private val layoutUi = object : com.intellij.execution.ui.RunnerLayoutUi {
    private val contents = LinkedHashMap<String, com.intellij.ui.content.Content>()

    override fun createContent(contentId: String, component: JComponent, displayName: String, icon: Icon?, toFocus: JComponent?) =
      com.intellij.ui.content.impl.ContentImpl(component, displayName, false).also {
        it.icon = icon
        it.preferredFocusableComponent = toFocus
        contents[contentId] = it
      }

    override fun addContent(content: com.intellij.ui.content.Content): com.intellij.ui.content.Content {
      this@XDebugSessionTab.component.addTab(content.displayName, content.icon, content.component)
      (content as? com.intellij.ui.content.impl.ContentImpl)?.iconListeners?.add { icon ->
        SwingUtilities.invokeLater { this@XDebugSessionTab.component.indexOfComponent(content.component).takeIf { it >= 0 }?.let { this@XDebugSessionTab.component.setIconAt(it, icon) } }
      }
      return content
    }

    override fun findContent(key: String) = contents[key]

    override fun selectAndFocus(content: com.intellij.ui.content.Content?, requestFocus: Boolean, forced: Boolean) {
      content?.let { this@XDebugSessionTab.component.selectedComponent = it.component }
    }
  }

  init {
    session.debugProcess?.createTabLayouter()?.registerAdditionalContent(layoutUi)
    resume.addActionListener { session.suspendContext?.let { session.debugProcess?.resume(it) } }
    stepOver.addActionListener { session.suspendContext?.let { session.debugProcess?.startStepOver(it) } }
    stepInto.addActionListener { session.suspendContext?.let { session.debugProcess?.startStepInto(it) } }
    stepOut.addActionListener { session.suspendContext?.let { session.debugProcess?.startStepOut(it) } }
    stop.addActionListener { session.stop() }
    smartStepInto.addActionListener { chooseSmartStepTarget() }
    dropFrame.addActionListener {
      val frame = session.suspendContext?.activeExecutionStack?.topFrame ?: return@addActionListener
      session.debugProcess?.getDropFrameHandler()?.drop(frame)
    }
    session.changeListeners += { SwingUtilities.invokeLater(::refresh) }
    refresh()
  }

  private fun refresh() {
    val context = session.suspendContext
    listOf(resume, stepOver, stepInto, stepOut).forEach { it.isEnabled = context != null && !session.isStopped }
    stop.isEnabled = !session.isStopped
    val process = session.debugProcess
    smartStepInto.isVisible = process?.getSmartStepIntoHandler() != null
    smartStepInto.isEnabled = context != null && !session.isStopped
    val topFrame = context?.activeExecutionStack?.topFrame
    dropFrame.isVisible = process?.getDropFrameHandler() != null
    dropFrame.isEnabled = topFrame != null && process?.getDropFrameHandler()?.canDropFrame(topFrame) == com.intellij.util.ThreeState.YES
    variables.clear()
    inlineValues.clear()
    val stack = context?.activeExecutionStack
    status.text = when {
      session.isStopped -> "Stopped"
      stack == null -> "Running"
      else -> "Paused: ${stack.displayName}"
    }
    stack?.topFrame?.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        val lines = (0 until children.size()).map { i ->
          var shown = ""
          children.getValue(i).computePresentation(object : XValueNode {
            override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
              shown = value
            }
          }, XValuePlace.TREE)
          "${children.getName(i)} = $shown"
        }
        // Each value's inline positions: the lines it shows at, each line listing its values in order.
        val inline = java.util.TreeMap<Int, MutableList<String>>()
        // Only the last reported position's file name is kept, so every inline row names that one
        // file.
        var file = ""
        (0 until children.size()).forEach { i ->
          children.getValue(i).computeInlineDebuggerData(object : com.intellij.xdebugger.frame.XInlineDebuggerDataCallback() {
            override fun computed(position: com.intellij.xdebugger.XSourcePosition) {
              file = position.file.name
              inline.getOrPut(position.line) { mutableListOf() } += lines[i]
            }
          })
        }
        SwingUtilities.invokeLater {
          // Results that arrive after the session moved to another suspend context, or resumed,
          // are dropped so stale variables never show.
          if (session.suspendContext === context) {
            lines.forEach(variables::addElement)
            inline.forEach { (line, values) -> inlineValues.addElement("$file:${line + 1}  ${values.joinToString("  ")}") }
          }
        }
      }

      override fun setErrorMessage(errorMessage: String) {
        SwingUtilities.invokeLater { variables.addElement(errorMessage) }
      }
    })
  }

  /** Lists the smart step targets of the stopped line in a menu; choosing one steps into it. */
  private fun chooseSmartStepTarget() {
    val context = session.suspendContext ?: return
    @Suppress("UNCHECKED_CAST")
    val handler = session.debugProcess?.getSmartStepIntoHandler() as? com.intellij.xdebugger.stepping.XSmartStepIntoHandler<com.intellij.xdebugger.stepping.XSmartStepIntoVariant>
      ?: return
    val position = context.activeExecutionStack?.topFrame?.sourcePosition ?: return
    handler.computeSmartStepVariantsAsync(position).onSuccess { variants ->
      SwingUtilities.invokeLater {
        val menu = javax.swing.JPopupMenu(handler.getPopupTitle(position))
        if (variants.isEmpty()) menu.add(javax.swing.JMenuItem("No calls to step into").apply { isEnabled = false })
        variants.forEach { variant -> menu.add(javax.swing.JMenuItem(variant.text).apply { addActionListener { handler.startStepInto(variant, context) } }) }
        menu.show(smartStepInto, 0, smartStepInto.height)
      }
    }
  }
}
