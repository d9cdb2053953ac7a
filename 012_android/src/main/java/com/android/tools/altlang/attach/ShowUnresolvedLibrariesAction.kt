/*
 * Toggle bound to the showUnresolvedLibraries flag of a MemoryRegionView's model. isSelected reads
 * the flag and setSelected writes it, and each call locates the view through getTable on the event
 * dispatch thread.
 */
package com.android.tools.altlang.attach

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

class ShowUnresolvedLibrariesAction :
  ToggleAction("Show Unresolved Libraries"), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  /**
   * Falls back to true when no view or model is reachable, so the toggle shows as checked.
   */
  override fun isSelected(e: AnActionEvent): Boolean = getTable(e)?.model?.showUnresolvedLibraries?.get() ?: true

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // This does nothing when no view is found.
    getTable(e)?.model?.showUnresolvedLibraries?.set(state)
  }

  /**
   * Tries the view's data key first, then casts the context component, then searches that
   * component's children for the view.
   */
  private fun getTable(e: AnActionEvent): MemoryRegionView? = e.getData(MemoryRegionView.MEMORY_REGION_VIEW)
    ?: e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? MemoryRegionView
    ?: (e.getData(PlatformDataKeys.CONTEXT_COMPONENT) as? JComponent)?.let { UIUtil.findComponentOfType(it, MemoryRegionView::class.java) }
}
