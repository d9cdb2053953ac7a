// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.impl.actions.ToggleLineBreakpointAction: sets, or removes,
// a line breakpoint on the caret's line of the open editor, for the project's running debug sessions too.
package com.intellij.xdebugger.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.xdebugger.XDebugSessionImpl
import com.intellij.xdebugger.XDebuggerManager

/**
 * Toggles the caret line's breakpoint and registers or unregisters it with each unstopped session
 * itself; update needs a project and a file-backed editor.
 */
class ToggleLineBreakpointAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && e.getData(CommonDataKeys.EDITOR)?.virtualFile != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = editor.virtualFile ?: return
    val line = editor.document.getLineNumber(editor.caretModel.offset)
    val manager = XDebuggerManager.getInstance(project)
    val sessions = manager.debugSessions.filterIsInstance<XDebugSessionImpl>().filter { !it.isStopped }
    val existing = manager.breakpointManager.findLineBreakpoint(file.url, line)
    if (existing != null) {
      manager.breakpointManager.removeBreakpoint(existing)
      sessions.forEach { it.unregisterBreakpoint(existing) }
    }
    else {
      val breakpoint = manager.breakpointManager.addLineBreakpoint(file.url, line)
      sessions.forEach { it.registerBreakpoint(breakpoint) }
    }
  }
}
