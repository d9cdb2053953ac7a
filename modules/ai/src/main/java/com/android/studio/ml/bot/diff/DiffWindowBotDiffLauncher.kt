package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResult
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

/**
 * The registered [BotDiffLauncher]: each edited file of a transform is shown in the IDE's diff window, its text against
 * the proposed one; accepting writes the proposal into the file, closing the window leaves the file as it was.
 */
class DiffWindowBotDiffLauncher : BotDiffLauncher {
  override fun showTransformSession(project: Project, result: TransformResult) {
    val factory = DiffContentFactory.getInstance()
    for (file in result.modifiedFiles.filterIsInstance<ModifiedFile.EditedFile>()) {
      val request = SimpleDiffRequest(
        result.displayQuery,
        factory.create(project, file.virtualFile),
        factory.create(project, file.newContent, file.virtualFile),
        "${file.virtualFile.name} (Original)",
        "${file.virtualFile.name} (Proposed)",
      )
      request.putUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS, listOf(AcceptAction(project, file)))
      DiffManager.getInstance().showDiff(project, request)
    }
  }

  /** Writes the proposed text into the file (one undoable command) and saves it. */
  private class AcceptAction(private val project: Project, private val file: ModifiedFile.EditedFile) :
    DumbAwareAction(SmlBundle.message("sml.studiobot.diff.acceptAllChanges")) {
    override fun actionPerformed(e: AnActionEvent) {
      val documents = FileDocumentManager.getInstance()
      val document = documents.getDocument(file.virtualFile) ?: return
      WriteCommandAction.runWriteCommandAction(project) { document.setText(file.newContent) }
      documents.saveDocument(document)
    }
  }
}
