/*
 * Shows an icon-only refresh button that re-runs the model for the session's current entry when
 * the active transform service supports regeneration. update gates it like refinement: it is
 * visible when the feature is supported, and enabled only with no pending jobs and no accepted
 * change. actionPerformed passes the current entry's transformResult to
 * doRegenerateAndUpdateTransformSession. That method launches regenerateTransformJob on an
 * editor-derived scope and records the job on the session.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformService
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Toolbar action that regenerates the current transform of the session.
 */
class RegenerateTransformAction(
  private val session: TransformSession,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : DumbAwareAction(
  { SmlBundle.message("sml.studiobot.diff.regenerate") },
  AllIcons.Actions.Refresh
) {

  // Throws instead of returning null if templateText is missing; the constructor's supplier
  // provides it from the bundle.
  internal val actionText
      get() = templateText
        ?: error("Template text must be set!")

  // Only the Refresh icon shows in the toolbar, not the text.
  override fun displayTextInToolbar() = false
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val transformService = ModelProvider.activeModelProvider().transformService
    val isSupported = transformService.supportsFeature(TransformService.Feature.REGENERATE_TRANSFORMATION)
    e.presentation.isEnabled = isSupported && !session.hasPendingJobs() && !session.hasAnyAcceptance()
    e.presentation.isVisible = isSupported
  }

  override fun actionPerformed(e: AnActionEvent) {
    val fileEditor = e.getData(PlatformCoreDataKeys.FILE_EDITOR) ?: return
    val project = e.project ?: return
    // The result is read from session.currentEntry at click time, so regeneration works on
    // whichever entry the user has navigated to.
    doRegenerateAndUpdateTransformSession(fileEditor, session.currentEntry.transformResult, session, project)
  }

  internal fun doRegenerateAndUpdateTransformSession(
    fileEditor: FileEditor,
    transformResult: TransformResult,
    session: TransformSession,
    project: Project
  ) {
    val job = fileEditor.createCoroutineScope(dispatcher).launch {
      regenerateTransformJob(
        project = project,
        action = this@RegenerateTransformAction,
        session = session,
        transformResult = transformResult,
        editor = fileEditor
      )
    }

    // Track the job on the session so that actions stay disabled
    // while it is in flight.
    session.addPendingJob(job)
  }
}
