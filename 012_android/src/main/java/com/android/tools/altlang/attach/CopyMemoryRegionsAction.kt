/*
 * Copies the selected rows of a MemoryRegionView to the clipboard. The action is shown and enabled
 * only when such a view can be found and has at least one selected row. Its update runs on the
 * EDT, where the Swing selection is read.
 */
package com.android.tools.altlang.attach

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

/**
 * Copies the selected rows from the Memory Regions table to the clipboard.
 */
internal class CopyMemoryRegionsAction :
  DumbAwareAction(
    "Copy",
    "Copy selected libraries, build IDs, and resolution summary",
    AllIcons.Actions.Copy,
  ) {

  init {
    // Takes its shortcut from the platform Copy action when that action is registered; otherwise
    // the action has no shortcut.
    ActionManager.getInstance().getAction(IdeActions.ACTION_COPY)?.let { copyShortcutFrom(it) }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val table = getTable(e)
    e.presentation.isEnabledAndVisible = (table?.selectedRowCount ?: 0) > 0
  }

  override fun actionPerformed(e: AnActionEvent) {
    val table = getTable(e) ?: return
    table.copySelectedRowsToClipboard()
  }

  /**
   * Looks for the view in three places and stops at the first hit: the view's own data key, then
   * the context component itself, then a MemoryRegionView found under the context component. It
   * returns null if all three fail.
   */
  private fun getTable(e: AnActionEvent): MemoryRegionView? {
    return e.getData(MemoryRegionView.MEMORY_REGION_VIEW)
      ?: e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? MemoryRegionView
      ?: (e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? JComponent)?.let {
        UIUtil.findComponentOfType(it, MemoryRegionView::class.java)
      }
  }
}
