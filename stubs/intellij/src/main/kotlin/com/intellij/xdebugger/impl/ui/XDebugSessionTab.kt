// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.ui.XDebugSessionTab: a session's Debug tab, plain:
// whether the program runs or where it stopped (the thread), the variables of the stopped thread's top frame as
// "name = value", and Resume, Step Over, Step Into, Step Out and Stop buttons.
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

class XDebugSessionTab(private val session: XDebugSessionImpl) {
  private val status = JLabel()
  private val resume = JButton("Resume")
  private val stepOver = JButton("Step Over")
  private val stepInto = JButton("Step Into")
  private val stepOut = JButton("Step Out")
  private val stop = JButton("Stop")

  /** The top frame's variables, "name = value", as shown. */
  val variables = DefaultListModel<String>()

  val component: JComponent = JPanel(BorderLayout()).apply {
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
      add(resume)
      add(stepOver)
      add(stepInto)
      add(stepOut)
      add(stop)
      add(status)
    }, BorderLayout.NORTH)
    add(JScrollPane(JList(variables)), BorderLayout.CENTER)
  }

  init {
    resume.addActionListener { session.suspendContext?.let { session.debugProcess?.resume(it) } }
    stepOver.addActionListener { session.suspendContext?.let { session.debugProcess?.startStepOver(it) } }
    stepInto.addActionListener { session.suspendContext?.let { session.debugProcess?.startStepInto(it) } }
    stepOut.addActionListener { session.suspendContext?.let { session.debugProcess?.startStepOut(it) } }
    stop.addActionListener { session.stop() }
    session.changeListeners += { SwingUtilities.invokeLater(::refresh) }
    refresh()
  }

  private fun refresh() {
    val context = session.suspendContext
    listOf(resume, stepOver, stepInto, stepOut).forEach { it.isEnabled = context != null && !session.isStopped }
    stop.isEnabled = !session.isStopped
    variables.clear()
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
        SwingUtilities.invokeLater { if (session.suspendContext === context) lines.forEach(variables::addElement) }
      }

      override fun setErrorMessage(errorMessage: String) {
        SwingUtilities.invokeLater { variables.addElement(errorMessage) }
      }
    })
  }
}
