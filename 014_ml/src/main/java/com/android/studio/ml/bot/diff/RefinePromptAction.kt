/*
 * Offers a toolbar button that opens a balloon asking for a refinement query, then runs
 * refinePromptJob with it on a coroutine scope created from the file editor. update shows the
 * button only when the active model provider's transform service supports refinement. It enables
 * the button only while the session has no pending jobs and no acceptance.
 * doRefineAndUpdateTransformSession launches the job and records it on the session, which also
 * gates the sibling actions.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * Toolbar action that asks the user for a prompt in a balloon and refines
 * the current transform session with it.
 */
class RefinePromptAction(
  internal val session: TransformSession,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : DumbAwareAction(SmlBundle.message("sml.studiobot.diff.refinePrompt")),
  CustomComponentAction {

  /**
   * Throws instead of returning null when templateText is unset; the constructor sets it from the
   * bundle message.
   */
  internal val actionText
      get() = templateText
        ?: error("Template text must be set!")

  override fun displayTextInToolbar() = true
  /**
   * The toolbar renders this action through NormalDiffActionButton instead of a default button,
   * passing along the presentation and place.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
    NormalDiffActionButton(this, presentation, place)

  /**
   * update runs on a background thread, so the session checks happen off the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val transformService = ModelProvider.activeModelProvider().transformService
    val isSupported = transformService.supportsFeature(TransformService.Feature.REFINE_TRANSFORMATION)

    // Either a running job or any accepted change blocks a new refinement; e.g. with one pending
    // job the button stays visible but is greyed out.
    e.presentation.isEnabled = isSupported && !session.hasPendingJobs() && !session.hasAnyAcceptance()
    e.presentation.isVisible = isSupported
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a file editor or a project the click does nothing.
    val editor = e.getData(PlatformCoreDataKeys.FILE_EDITOR) ?: return
    val project = e.project ?: return

    // Create balloon
    val balloon = ContextualEditorBalloon.contextualEditorBalloon {
      register(
        title = SmlBundle.message("sml.studiobot.ask.transform.dialog.title"),
        infoText = SmlBundle.message("sml.studiobot.ask.transform.refine.dialog.message"),
      ) { userQuery ->
        doRefineAndUpdateTransformSession(e, editor, userQuery, session, project)
      }
    }

    // Show popup at the mouse position when triggered by a mouse event
    val inputEvent = e.inputEvent
    // A mouse click anchors the balloon below the click point; keyboard or other triggers let the
    // balloon place itself from the data context.
    if (inputEvent is MouseEvent) {
      balloon.show(inputEvent.toBalloonDisplayPoint(), Balloon.Position.below)
    } else {
      balloon.show(e.dataContext)
    }
  }

  internal fun doRefineAndUpdateTransformSession(
    e: AnActionEvent,
    editor: FileEditor,
    userQuery: String,
    session: TransformSession,
    project: Project
  ) {
    // The dispatcher is Default unless the constructor received another; the original event is
    // passed along to the job.
    val job = editor.createCoroutineScope(dispatcher).launch {
      refinePromptJob(
        project = project,
        action = this@RefinePromptAction,
        session = session,
        userQuery = userQuery,
        e = e,
        editor = editor,
      )
    }

    // Track the job on the session so that actions stay disabled
    // while it is in flight.
    session.addPendingJob(job)
  }
}
