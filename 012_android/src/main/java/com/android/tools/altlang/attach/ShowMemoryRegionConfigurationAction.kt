/*
 * Opens configuration editors for the selected memory-region rows that have evaluated arguments.
 * update hides the action unless such a row is selected and words its label by the rows' dialect,
 * while actionPerformed calls MemoryRegionView.openConfigurationEditor for each qualifying row.
 * Both locate the view through getTable.
 */
package com.android.tools.altlang.attach

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

internal class ShowMemoryRegionConfigurationAction : DumbAwareAction("Show Configuration", null, AllIcons.Actions.ProfileMemory) {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // update queries a Swing view's selection, so it runs on the event dispatch thread.
    return ActionUpdateThread.EDT
  }

  override fun update(e: AnActionEvent) {
    val rows = getTable(e)?.getSelectedMemoryRegionRows().orEmpty()
      .filter { it.evaluatedArgs.isNotEmpty() }

    if (rows.isEmpty()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isEnabledAndVisible = true
    e.presentation.icon = AllIcons.Actions.ProfileMemory
    // One shared dialect, e.g. two rows both "A", names it; mixed dialects make singleOrNull
    // return null, so the label falls back to "DAP".
    val dialect = rows.map(MemoryRegionModel.MemoryRegionRow::dialect).distinct().singleOrNull() ?: "DAP"
    e.presentation.text = if (rows.size > 1) "Show $dialect configurations" else "Show $dialect configuration"
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val table = getTable(e) ?: return

    for (row in table.getSelectedMemoryRegionRows()) {
      if (row.evaluatedArgs.isNotEmpty()) {
        MemoryRegionView.openConfigurationEditor(project, row)
      }
    }
  }

  private fun getTable(e: AnActionEvent): MemoryRegionView? {
    // Tries the view's own data key first, then the context component itself, then a
    // MemoryRegionView found inside it.
    return e.getData(MemoryRegionView.MEMORY_REGION_VIEW)
      ?: e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? MemoryRegionView
      ?: (e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? JComponent)?.let {
        UIUtil.findComponentOfType(it, MemoryRegionView::class.java)
      }
  }
}
