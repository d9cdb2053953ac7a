/*
 * Opens a quick edit inlay at the caret of the current editor. Each editor gets one
 * QuickEditInlayManager, made on first use and kept in the editor's user data. update hides the
 * action unless the quick edit flag is on, a project and editor are present and the Gemini editor
 * action group is visible. It also disables the action when AI-exclude rules forbid it.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowManager

class QuickEditAction
  : DumbAwareAction(SmlBundle.messagePointer("sml.studiobot.quickedit.dialog.title")) {
  // Update runs on the background thread rather than the UI thread.
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    if (!checkIfModelsAvailable()) {
      ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.show()
      return
    }
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val offset = editor.caretModel.offset

    // Looking up the stored manager first lets later invocations in the same editor reuse it
    // instead of creating another.
    var inlayManager = editor.getUserData(QUICK_EDIT_MANAGER_KEY)
    if (inlayManager == null) {
      inlayManager = QuickEditInlayManager(project, editor)
      editor.putUserData(QUICK_EDIT_MANAGER_KEY, inlayManager)
    }
    inlayManager.show(offset)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = isVisible(e)
    e.presentation.isEnabled = isEnabled(e)
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    if (!isVisible(e)) {
      return false
    }
    if (!GeminiEditorActionGroup.isActionAllowedByAiExclude(e)) {
      return false
    }
    return true
  }

  private fun isVisible(e: AnActionEvent): Boolean {
    if (!StudioBotFlags.getInstance().isQuickEditEnabled) {
      return false
    }
    if (e.project == null) {
      return false
    }
    if (e.getData(CommonDataKeys.EDITOR) == null) {
      return false
    }

    return GeminiEditorActionGroup.isEditorActionGroupVisible(e)
  }

  // Models are currently always treated as available.
  private fun checkIfModelsAvailable(): Boolean {
    return true
  }
}
