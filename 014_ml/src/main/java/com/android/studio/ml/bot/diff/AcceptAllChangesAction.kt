package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import javax.swing.JComponent

/**
 * The action button which accepts all the changes of the diff and closes its editor.
 */
open class AcceptAllChangesAction(
  private val disabledSupplier: () -> Boolean = { false }
) : DumbAwareAction(SmlBundle.message("sml.studiobot.diff.acceptAllChanges")), CustomComponentAction {
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
    HighlightedDiffActionButton(this, presentation, place)

  // Update only reads the data context, so it runs on a background thread.
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val dataContext = e.dataContext
    val viewer = dataContext.getData(DiffDataKeys.DIFF_VIEWER) as? BotDiffViewer
    val canAcceptChanges = viewer?.canAcceptAllChanges() ?: false
    // By default the supplier returns false, so only the viewer decides. The action is disabled
    // when the viewer is not a BotDiffViewer.
    e.presentation.isEnabled = canAcceptChanges && !disabledSupplier()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    // Without a project nothing is accepted. Changes are applied before the editor lookup, so a
    // missing FILE_EDITOR still accepts them but leaves the editor open.
    val project = e.project ?: return
    (dataContext.getData(DiffDataKeys.DIFF_VIEWER) as? BotDiffViewer)?.acceptAllChanges()
    val fileEditor = dataContext.getData(PlatformCoreDataKeys.FILE_EDITOR) ?: return

    FileEditorManager.getInstance(project).closeFile(fileEditor.file)
  }

  override fun displayTextInToolbar(): Boolean {
    return true
  }
}
