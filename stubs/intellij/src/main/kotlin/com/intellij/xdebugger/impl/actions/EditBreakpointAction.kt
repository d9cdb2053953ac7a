// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.actions.EditBreakpointAction: the properties of the
// line breakpoint on the caret's line of the open editor: its condition, asked for in a dialog (empty for none); the
// project's running debug sessions get the changed breakpoint.
package com.intellij.xdebugger.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.xdebugger.XDebugSessionImpl
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl
import javax.swing.JOptionPane

class EditBreakpointAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = editor.virtualFile ?: return
    val manager = XDebuggerManager.getInstance(project)
    val breakpoint = manager.breakpointManager.findLineBreakpoint(file.url, editor.document.getLineNumber(editor.caretModel.offset))
      as? XLineBreakpointImpl
      ?: return JOptionPane.showMessageDialog(null, "No breakpoint on this line.", "Edit Breakpoint", JOptionPane.WARNING_MESSAGE)
    val condition = JOptionPane.showInputDialog(null, "Condition:", "Breakpoint $breakpoint", JOptionPane.QUESTION_MESSAGE, null, null,
      breakpoint.conditionExpression?.expression.orEmpty()) as? String ?: return
    breakpoint.setCondition(condition)
    manager.debugSessions.filterIsInstance<XDebugSessionImpl>().filter { !it.isStopped }.forEach {
      it.unregisterBreakpoint(breakpoint)
      it.registerBreakpoint(breakpoint)
    }
  }
}
