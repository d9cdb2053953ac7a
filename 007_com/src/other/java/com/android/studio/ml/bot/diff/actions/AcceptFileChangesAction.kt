/*
 * Toolbar button that accepts all changes in the bot diff viewer and, depending on a check passed
 * in by the caller, also closes the files in the action's data context. The same check picks the
 * button label in update and decides whether to close in actionPerformed. It is called separately
 * each time, so the label matches what a click does only if the check returns the same value both
 * times. A second check can force the button off.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.diff.HighlightedDiffActionButton
import com.android.studio.ml.bot.diff.diffviewers.BotDiffViewer
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtilCompat
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.fileEditor.FileEditorManager
import javax.swing.JComponent

class AcceptFileChangesAction(
  private val disabledSupplier: () -> Boolean = { false },
  private val shouldClose: () -> Boolean = { true },
) : ActionUtilCompat.DumbAwareActionWithTextInToolbar(SmlBundle.message("sml.studiobot.diff.acceptFileChanges")), CustomComponentAction {

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return HighlightedDiffActionButton(this, presentation, place)
  }

  override fun update(e: AnActionEvent) {
    val context = e.dataContext
    // The button is disabled when the context has no BotDiffViewer or that viewer cannot accept
    // all changes; disabledSupplier can also turn it off.
    val diffViewer = getBotDiffViewer(context)
    val enabled = diffViewer?.canAcceptAllChanges() == true
    e.presentation.isEnabled = enabled && !disabledSupplier()
    e.presentation.putClientProperty(ActionUtilCompat.SHOW_TEXT_IN_TOOLBAR, true)
    // The label is reset on every update, so a change in shouldClose shows on the next refresh.
    if (shouldClose()) {
      e.presentation.text = SmlBundle.message("sml.studiobot.diff.acceptFileChangesAndClose")
    }
    else {
      e.presentation.text = SmlBundle.message("sml.studiobot.diff.acceptFileChanges")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val context = e.dataContext
    // The method returns before accepting anything when the event carries no project.
    val project = e.project ?: return
    val viewer = getBotDiffViewer(context)
    viewer?.acceptAllChanges()
    val fileEditorManager = FileEditorManager.getInstance(project)
    // When shouldClose returns false, the editors stay open after the changes are accepted.
    if (shouldClose()) {
      val files = context.getData(PlatformCoreDataKeys.VIRTUAL_FILE_ARRAY)
      files?.forEach { fileEditorManager.closeFile(it) }
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  // Returns null for a missing viewer or one of another type, which update and actionPerformed
  // both treat as nothing to accept.
  private fun getBotDiffViewer(context: DataContext): BotDiffViewer? {
    return context.getData(DiffDataKeys.DIFF_VIEWER) as? BotDiffViewer
  }
}
