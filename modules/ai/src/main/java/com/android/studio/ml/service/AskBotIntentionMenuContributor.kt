/*
 * Adds one AskBotIntentionAction for each error highlight at the caret, carrying that highlight's
 * description; an editor without a project adds nothing.
 */
package com.android.studio.ml.service

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Offers [AskBotIntentionAction] at the caret for each error highlighted there, asking about its description. */
class AskBotIntentionMenuContributor : IntentionMenuContributor {
  override fun collectActions(hostEditor: Editor, hostFile: PsiFile, intentions: MutableList<IntentionAction>, passIdToShowIntentionsFor: Int, offset: Int) {
    val project = hostEditor.project ?: return
    // Passing offset as both start and end matches the highlights whose range covers the caret.
    DaemonCodeAnalyzerEx.processHighlights(hostEditor.document, project, HighlightSeverity.ERROR, offset, offset) { info ->
      intentions += AskBotIntentionAction(info.description)
      // Returning true keeps the search going, so every error there gets its own action.
      true
    }
  }
}
