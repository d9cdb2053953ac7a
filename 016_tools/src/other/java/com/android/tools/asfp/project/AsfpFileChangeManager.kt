package com.android.tools.asfp.project

import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class AsfpFileChangeManager(private val project: Project) : Disposable {
  companion object {
    fun getInstance(project: Project) = project.service<AsfpFileChangeManager>()
  }

  /**
   * This is empty because the service only serves as the listener's parent disposable, so the
   * listener is removed when this service is disposed.
   */
  override fun dispose() {}

  /**
   * Attaches a [BulkAwareDocumentListener] which reacts to document changes as follows:
   * - Changes to the project's configuration file are [checked](SoongSyncManager.requiresSync) for
   *   whether the new configuration puts the project in an inconsistent state, and the user is then
   *   [notified](AsfpNotificationManager.notifySyncRequiredForConfig).
   * - Changes to files with extension `bp` or `mk`, which represent build files in the ASfP tree,
   *   [notify](AsfpNotificationManager.notifySyncRequiredForBuild) the user.
   */
  fun attachListeners() {
    // This listens to every document in the application, not only this project's, so each helper
    // below filters by file itself.
    EditorFactory.getInstance()
      .eventMulticaster
      .addDocumentListener(
        object : BulkAwareDocumentListener.Simple() {
          // Simple calls this once per change, or once after a bulk update ends, so a bulk edit is
          // checked once.
          override fun afterDocumentChange(document: Document) {
            onDocumentChanged(document)
          }
        },
        this
      )
  }

  private fun onDocumentChanged(document: Document) {
    val modifiedFile =
      FileDocumentManager.getInstance().getFile(document) ?: return // vfile is not persisted yet

    notifySyncForConfig(modifiedFile, document)
    notifySyncForBuildFile(modifiedFile)
  }

  /** Notifies users with appropriate actions based on the updated config. */
  private fun notifySyncForConfig(modifiedFile: VirtualFile, document: Document) {
    // we're only interested in file changes to the project config
    if (modifiedFile != AsfpProjectManager.getInstance(project).configFile) {
      return
    }

    try {
      // This parses the unsaved editor text rather than the file on disk, so the check reflects
      // what was just typed.
      val config = deserializeProjectConfig(document.text)
      // Parsing succeeded, so any earlier malformed-config warning is stale.
      AsfpNotificationManager.getInstance(project).clearOpenConfigNeedsFixingNotifications()
      if (SoongSyncManager.getInstance(project).requiresSync(config)) {
        AsfpNotificationManager.getInstance(project).notifySyncRequiredForConfig()
      } else {
        AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
      }
    } catch (e: Exception) {
      // Any exception counts as a malformed config. Sync notifications are dropped because there
      // is no valid config to compare the project against.
      AsfpNotificationManager.getInstance(project).notifyConfigNeedsFixing()
      AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
    }
    // persist changes in the config file
    finally {
      // The save runs whether or not parsing succeeded, so the file on disk follows every edit and
      // the cached config depending on this file refreshes.
      runWriteAction { FileDocumentManager.getInstance().saveDocument(document) }
    }
  }

  /** Notifies users with appropriate actions based on the updated build config. */
  private fun notifySyncForBuildFile(modifiedFile: VirtualFile) {
    // don't notify if the extension does not match or if the file is outside the project scope
    if (
      modifiedFile.extension in setOf("bp", "mk") &&
        runReadAction { ProjectFileIndex.getInstance(project).isInContent(modifiedFile) }
    ) {
      // Repeated edits show a single notification, because the notifier skips it while one is
      // already open.
      AsfpNotificationManager.getInstance(project).notifySyncRequiredForBuild()
    }
  }
}
