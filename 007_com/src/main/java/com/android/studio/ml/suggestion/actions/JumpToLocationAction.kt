/*
 * Editor action that scrolls the view to an active suggestion that is currently off screen. It is
 * enabled in exactly the opposite visibility case from accept and reject: a suggestion must be
 * active and not visible. shouldPromote delegates to the handler's enablement, so promotion and
 * enablement always agree. Execution needs the editor's project and looks the session up with
 * getInstance rather than getInstanceOrNull. It then centers the viewport on the suggestion's
 * start offset and leaves the caret and the session untouched.
 */
package com.android.studio.ml.suggestion.actions

import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.util.concurrency.annotations.RequiresEdt

class JumpToLocationAction : EditorAction(Handler()), PromotableSuggestionAction {
  companion object {
    const val ACTION_ID = "JumpToLocationAction"
  }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun shouldPromote(dataContext: DataContext): Boolean {
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return false
    // Reuses the handler's enablement check, passing no caret.
    return handler.isEnabled(editor, null, dataContext)
  }

  private class Handler : EditorActionHandler() {
    @RequiresEdt
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
      val activeSuggestion = SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession() ?: return false
      // True only for an active suggestion that is not visible, the case where accept and reject
      // are disabled.
      return activeSuggestion.hasActiveSuggestion() &&
             !activeSuggestion.isActiveSuggestionVisible()
    }

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
      // Editors without a project do nothing, because this lookup requires one.
      val project = editor.project ?: return
      val activeSuggestion = SuggestionSessionManager.getInstance(project, editor)
        .getCurrentSession() ?: return
      val logicalPosition = editor.offsetToLogicalPosition(activeSuggestion.getActiveSuggestionStartOffset())
      editor.scrollingModel.scrollTo(logicalPosition, ScrollType.CENTER)
    }
  }
}
