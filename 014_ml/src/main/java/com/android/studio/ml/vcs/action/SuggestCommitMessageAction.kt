package com.android.studio.ml.vcs.action

import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil.NOT_COMMITTED_HASH
import com.intellij.ui.components.JBLayeredPane
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import java.awt.Container
import javax.swing.JComponent

private const val NUM_SAMPLE_COMMIT_MESSAGES = 6

/**
 * Trailing Change-Id / Signed-off-by line to remove from a generated commit message.
 *
 * 需要移除的行
 */
private val linesToRemovePattern = "\n(Change-Id: \\w+\\s*|Signed-off-by: .*)$".toRegex()

private fun getIndexHeader(beforeHash: String, afterHash: String) = "index $beforeHash..$afterHash"

/** Compute sha1 for change blobs, or [NOT_COMMITTED_HASH] when there is no content. */
private fun ByteArray?.getSha1(): String =
  if (this == null) NOT_COMMITTED_HASH else BlobIndexUtil.getSha1(this)

private fun notify(project: Project, content: String, notificationType: NotificationType) {
  // If no "Gemini" group is registered, nothing is shown.
  NotificationGroup.findRegisteredGroup("Gemini")
    ?.createNotification("Suggest commit message", content, notificationType)
    ?.notify(project)
}

/**
 * Unversioned files become changes with no before revision, so they read as additions.
 */
private fun CommitWorkflowUi.getChanges() =
  includedChanges + includedUnversionedFiles.map { Change(null, CurrentContentRevision(it)) }

/**
 * 获取提交信息 UI 中的 JBLoadingPanel
 */
private fun CommitMessageUi.getLoadingPanel() =
  (this as? JComponent)?.findChildOfType<JBLoadingPanel>()

/** Hide the default loading layer of the panel. */
private fun JBLoadingPanel.hideLoadingLayer() {
  // Only a direct child layered pane is searched. Only its DRAG_LAYER components are hidden.
  findChildOfType<JBLayeredPane>()?.let { layer ->
    layer.getComponentsInLayer(JBLayeredPane.DRAG_LAYER).forEach { c -> c.setVisible(false) }
  }
}

/**
 * Drops a change if either its before or its after file is excluded.
 */
private fun AiExcludeService.isChangeIncluded(change: Change) =
  !isRevisionExcluded(change.beforeRevision) && !isRevisionExcluded(change.afterRevision)

/**
 * A revision with no file, or a null revision, counts as not excluded because of the `== true`
 * check.
 */
private fun AiExcludeService.isRevisionExcluded(revision: ContentRevision?) =
  revision?.file?.let { file -> isFileExcluded(file.ioFile.toPath()) } == true

/**
 * 从一个组件的直接子组件中查找第一个类型为 [T] 的组件。
 */
private inline fun <reified T> Container.findChildOfType(): T? =
  components.firstOrNull { it is T } as T?
