/*
 * Toolbar button that accepts every change shown in the bot diff viewer, then closes the files in
 * the action's data context. Whether it is enabled is worked out on a background thread from the
 * data context each update. A check passed in by the caller can also force the button off.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.diff.HighlightedDiffActionButton
import com.android.studio.ml.bot.diff.diffviewers.BotDiffViewer
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtilCompat
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.fileEditor.FileEditorManager
import javax.swing.JComponent

open class AcceptAllChangesAction(
  private val disabledSupplier: () -> Boolean = { false },
) : ActionUtilCompat.DumbAwareActionWithTextInToolbar(SmlBundle.message("sml.studiobot.diff.acceptAllChanges")), CustomComponentAction {

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return HighlightedDiffActionButton(this, presentation, place)
  }

  override fun update(e: AnActionEvent) {
    val context = e.dataContext
    val diffViewer = context.getData(DiffDataKeys.DIFF_VIEWER) as? BotDiffViewer
    // If the context has no diff viewer, or it is not a BotDiffViewer, the ?. call yields null,
    // which is not equal to true, so the button is disabled.
    val enabled = diffViewer?.canAcceptAllChanges() == true
    // disabledSupplier can only turn the button off; it never enables a viewer that cannot accept
    // its changes.
    e.presentation.isEnabled = enabled && !disabledSupplier()
    e.presentation.putClientProperty(ActionUtilCompat.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val context = e.dataContext
    // Without a project, nothing is accepted and no file is closed.
    val project = e.project ?: return
    val viewer = context.getData(DiffDataKeys.DIFF_VIEWER) as? BotDiffViewer
    viewer?.acceptAllChanges()
    val fileEditorManager = FileEditorManager.getInstance(project)
    // The files are closed even when no BotDiffViewer was found, because this step reads only the
    // data context and not the viewer.
    val files = context.getData(PlatformCoreDataKeys.VIRTUAL_FILE_ARRAY)
    files?.forEach { fileEditorManager.closeFile(it) }
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
