package com.android.studio.ml.bot.agents.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.util.ReferenceIcon
import com.android.tools.idea.studiobot.Diff
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiff
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The "Files Changed" summary under an agent's answer: one entry per file the agent changed (the text before its first
 * change and after its last), each of which can be shown as a diff or rolled back while the file still holds the
 * agent's text.
 */
class AgentChangesSummaryController(private val project: Project) {
  val summarizedChanges: SnapshotStateMap<VirtualFile, SummarizedChange> = mutableStateMapOf()

  private val _fileIcons = MutableStateFlow<Map<VirtualFile, ReferenceIcon>>(emptyMap())
  /** The icons of the changed files' types (none are known to this host). */
  val fileIcons: StateFlow<Map<VirtualFile, ReferenceIcon>> = _fileIcons.asStateFlow()

  /** Takes in the changes the summary chunk lists; a file changed twice keeps its first "before" and last "after". */
  suspend fun updateControllerJob(chunk: SmlConversation.AgentChangesSummaryChunk) {
    chunk.changes.forEach { add(it) }
    checkForFileModifications()
  }

  private fun add(change: FileChange) {
    val earlier = summarizedChanges[change.file]
    summarizedChanges[change.file] =
      if (earlier == null) SummarizedChange(change.file, change.diff, change.isNewFile)
      else SummarizedChange(change.file, getDiff(earlier.diff.before, change.diff.after), earlier.isNewFile)
  }

  /** A file edited since the agent wrote it can no longer be rolled back. */
  fun checkForFileModifications() {
    summarizedChanges.values.forEach { change ->
      if (!change.rolledBack.value && change.canBeRolledBack.value && currentText(change.file) != change.diff.after) {
        change.canBeRolledBack.value = false
      }
    }
  }

  /** Puts back the text the file had before the agent's change (a file the agent created is deleted). */
  fun rollbackChange(change: SummarizedChange) {
    checkForFileModifications()
    if (!change.canBeRolledBack.value) return
    WriteCommandAction.runWriteCommandAction(project) {
      if (change.isNewFile) {
        change.file.delete(this)
      } else {
        FileDocumentManager.getInstance().getDocument(change.file)?.setText(change.diff.before)
      }
    }
    change.rolledBack.value = true
    change.canBeRolledBack.value = false
  }

  fun rollbackAllChanges() {
    summarizedChanges.values.toList().forEach { rollbackChange(it) }
  }

  fun openInDiffView(change: SummarizedChange) {
    val factory = DiffContentFactory.getInstance()
    DiffManager.getInstance()
      .showDiff(
        project,
        SimpleDiffRequest(
          "Diff: ${change.file.name}",
          factory.create(project, change.diff.before, change.file),
          factory.create(project, change.diff.after, change.file),
          "Before",
          "After",
        ),
      )
  }

  fun openAllChangesInDiffView() {
    summarizedChanges.values.forEach { openInDiffView(it) }
  }

  private fun currentText(file: VirtualFile): String? =
    if (!file.isValid) null else FileDocumentManager.getInstance().getDocument(file)?.text

  /** One file's change: [diff] from the text before the agent's first change to the text after its last. */
  class SummarizedChange(val file: VirtualFile, val diff: Diff, val isNewFile: Boolean) {
    val rolledBack = MutableStateFlow(false)
    val canBeRolledBack = MutableStateFlow(true)
  }
}
