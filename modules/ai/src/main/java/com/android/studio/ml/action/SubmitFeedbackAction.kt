/*
 * update checks FeedbackSubmitter.isAvailable() on a background thread, and actionPerformed
 * fetches the instance only when triggered, so the dialog comes from whichever submitter is
 * installed at that moment.
 */
package com.android.studio.ml.action

import com.android.studio.ml.FeedbackSubmitter
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows the feedback dialog (in [coroutineScope], on the EDT); hidden when no feedback submitter is installed. */
class SubmitFeedbackAction(private val coroutineScope: CoroutineScope) :
  AnAction(SmlBundle.message("sml.completion.statusBarWidget.feedbackAction.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = FeedbackSubmitter.isAvailable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Showing a dialog is UI work, so it is launched onto the EDT in the given scope rather than
    // shown from the calling thread.
    coroutineScope.launch(Dispatchers.EDT) { FeedbackSubmitter.getInstance().showFeedbackDialog() }
  }
}
