package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.action.transform.notifyTransformError
import com.android.studio.ml.bot.action.transform.notifyTransformInfo
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The jobs of the session's Refine and Regenerate actions (written from their callers): each asks the transform service
 * for a new result from the shown one and shows it as the session's next entry; a failure or a result with no edited
 * file is told in a notification that offers to try again.
 */

/** Refines the shown result with the user's [userQuery]. */
internal suspend fun refinePromptJob(
  project: Project,
  action: RefinePromptAction,
  session: TransformSession,
  userQuery: String,
  e: AnActionEvent,
  editor: FileEditor,
) {
  val previous = session.currentEntry.transformResult
  showNextResult(project, session, action.actionText, { it.refine(userQuery, previous) }) {
    action.doRefineAndUpdateTransformSession(e, editor, userQuery, session, project)
  }
}

/** Asks again for [transformResult]'s transform. */
internal suspend fun regenerateTransformJob(
  project: Project,
  action: RegenerateTransformAction,
  session: TransformSession,
  transformResult: TransformResult,
  editor: FileEditor,
) {
  showNextResult(project, session, action.actionText, { it.regenerate(transformResult) }) {
    action.doRegenerateAndUpdateTransformSession(editor, transformResult, session, project)
  }
}

private suspend fun showNextResult(
  project: Project,
  session: TransformSession,
  title: String,
  ask: suspend (com.android.studio.ml.TransformService) -> Result<TransformResult>,
  retry: () -> Unit,
) {
  val result = withBackgroundProgress(project, SmlBundle.message("sml.studiobot.ask.transform.progress.message"), true) {
    ask(ModelProvider.activeModelProvider().transformService)
  }
  val next = result.getOrElse {
    notifyTransformError(project, title, "sml.studiobot.transform.error", it, retry)
    return
  }
  if (next.modifiedFiles.none { it is ModifiedFile.EditedFile }) {
    notifyTransformInfo(project, title, "sml.studiobot.transform.empty", retry)
    return
  }
  withContext(Dispatchers.EDT) {
    session.appendFromCurrentPosition(TransformSession.Entry.fromResult(project, next, TransformSessionCallback(session)))
  }
}
