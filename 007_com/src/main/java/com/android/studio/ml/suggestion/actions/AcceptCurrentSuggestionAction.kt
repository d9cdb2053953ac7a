/*
 * Editor action that accepts the active suggestion of the editor's current suggestion session.
 * Every lookup goes through getInstanceOrNull, so an editor with no session manager or no current
 * session makes the action disabled, unpromoted and a no-op. The handler is enabled only when a
 * suggestion is both active and visible. shouldPromote checks only that one is active, so the
 * action can be promoted while its handler stays disabled for a hidden suggestion.
 */
package com.android.studio.ml.suggestion.actions

import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Accepts the current suggestion.
 */
class AcceptCurrentSuggestionAction :
  EditorAction(Handler()),
  PromotableSuggestionAction {
  /**
   * Update checks run on the EDT, the thread the handler's session lookups are made on.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  /**
   * Visibility is ignored here, unlike isEnabledForCaret.
   */
  override fun shouldPromote(dataContext: DataContext): Boolean {
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return false
    val activeSuggestion = SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession() ?: return false
    return activeSuggestion.hasActiveSuggestion()
  }

  private class Handler : EditorActionHandler() {
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
      val activeSuggestion = SuggestionSessionManager.getInstanceOrNull(editor)?.getCurrentSession() ?: return false
      return activeSuggestion.hasActiveSuggestion() &&
             activeSuggestion.isActiveSuggestionVisible()
    }

    /**
     * Checks for an active suggestion again at execution time, but not for visibility; with none,
     * nothing happens.
     */
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
      val activeSuggestion = SuggestionSessionManager.getInstanceOrNull(editor)
        ?.getCurrentSession()
        ?.takeIf { it.hasActiveSuggestion() } ?: return
      activeSuggestion.acceptActiveSuggestion()
    }
  }
}
