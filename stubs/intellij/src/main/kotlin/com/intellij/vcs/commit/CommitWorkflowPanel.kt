// Stand-in for the IntelliJ Platform's commit panel (the host's commit workflow): the project's changes from Git, each
// with a check box, the amend option and the commit message with its toolbar; commits the checked files with `git`.
package com.intellij.vcs.commit

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.ui.CommitMessage
import git4idea.commands.Git
import java.awt.BorderLayout
import java.nio.file.Path
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Lists changes only when constructed or when refresh runs, not as the change lists update. Each
 * tracked or unversioned file gets a check box, kept in one of two lists paired with its box. The
 * included properties return the checked entries. commit stages and commits their project-relative
 * paths, then clears the message and refreshes. The panel answers data requests for the project,
 * and returns itself as both the workflow UI and the handler.
 */
class CommitWorkflowPanel(private val project: Project) : JPanel(BorderLayout()), CommitWorkflowUi, CommitWorkflowHandler,
  AmendCommitHandler, DataProvider {
  private val root = Path.of(project.basePath!!)
  private val changesPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  private val changeBoxes = mutableListOf<Pair<JCheckBox, Change>>()
  private val unversionedBoxes = mutableListOf<Pair<JCheckBox, FilePath>>()
  private val amendBox = JCheckBox("Amend")

  override val commitMessageUi = CommitMessage(this)

  init {
    add(JScrollPane(changesPanel).apply { preferredSize = java.awt.Dimension(600, 160) }, BorderLayout.NORTH)
    add(commitMessageUi, BorderLayout.CENTER)
    add(amendBox, BorderLayout.SOUTH)
    refresh()
  }

  /** Lists the project's changes again, all checked. */
  fun refresh() {
    changesPanel.removeAll()
    changeBoxes.clear()
    unversionedBoxes.clear()
    for (change in ChangeListManager.getInstance(project).allChanges) {
      val box = JCheckBox("${change.fileStatus.id.lowercase()}: ${relative((change.afterRevision ?: change.beforeRevision)!!.file)}", true)
      changeBoxes += box to change
      changesPanel.add(box)
    }
    for (file in ChangeListManager.getInstance(project).unversionedFilesPaths) {
      val box = JCheckBox("unversioned: ${relative(file)}", true)
      unversionedBoxes += box to file
      changesPanel.add(box)
    }
    changesPanel.revalidate()
    changesPanel.repaint()
  }

  override val includedChanges: List<Change>
    get() = changeBoxes.filter { it.first.isSelected }.map { it.second }

  override val includedUnversionedFiles: List<FilePath>
    get() = unversionedBoxes.filter { it.first.isSelected }.map { it.second }

  override val amendCommitHandler: AmendCommitHandler
    get() = this

  override fun isAmendCommitModeSupported() = true

  override var isAmendCommitMode: Boolean
    get() = amendBox.isSelected
    set(value) {
      amendBox.isSelected = value
    }

  /** Commits the checked files with the message (amending the last commit in amend mode); throws if Git refuses. */
  fun commit() {
    val message = commitMessageUi.text.trim()
    require(message.isNotEmpty()) { "The commit message is empty." }
    val paths = includedChanges.flatMap { listOfNotNull(it.beforeRevision?.file, it.afterRevision?.file) }.plus(includedUnversionedFiles)
      .map { relative(it) }.distinct()
    require(paths.isNotEmpty() || isAmendCommitMode) { "No files are selected." }
    if (paths.isNotEmpty()) Git.run(root, "add", "-A", "--", *paths.toTypedArray())
    Git.run(root, "commit", "-m", message, *(if (isAmendCommitMode) arrayOf("--amend") else emptyArray()), "--", *paths.toTypedArray())
    commitMessageUi.text = ""
    refresh()
  }

  private fun relative(file: FilePath) = root.relativize(file.ioFile.toPath().toAbsolutePath()).toString().replace('\\', '/')

  override fun getData(dataId: String): Any? = when (dataId) {
    CommonDataKeys.PROJECT.name -> project
    VcsDataKeys.COMMIT_WORKFLOW_UI.name -> this
    VcsDataKeys.COMMIT_WORKFLOW_HANDLER.name -> this
    else -> null
  }

  override fun dispose() {}

  /** Disposes the panel's children (the coroutine scopes its actions made on it). */
  fun close() = Disposer.dispose(this)
}
