/*
 * Watches document edits from every editor and, for Asfp projects, turns changes to the project
 * config file or to Soong build files into sync or config-error notifications. attachListeners
 * must be called to start listening. The listener is registered with this service as its
 * Disposable, so it goes away when the service is disposed. Each change goes through
 * onDocumentChanged, which checks the config file first and the build file second.
 */
package com.android.tools.asfp.project

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.soong.SOONG_BUILD_FILE_EXTENSIONS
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
@StabilityInferred(parameters = 0)
class AsfpFileChangeManager(private val project: Project) : Disposable {

  override fun dispose() {
    // Do nothing.
  }

  /**
   * The multicaster reports edits in all open documents, not just this project's, so filtering
   * happens in onDocumentChanged.
   */
  fun attachListeners() {
    EditorFactory.getInstance()
      .eventMulticaster
      .addDocumentListener(
        object : BulkAwareDocumentListener.Simple() {
          override fun afterDocumentChange(document: Document) {
            onDocumentChanged(document)
          }
        },
        this,
      )
  }

  private fun onDocumentChanged(document: Document) {
    // Edits in non-Asfp projects, or in documents with no backing file, are ignored.
    if (!AsfpProjectManager.getInstance(project).isAsfpProject) return
    val file = FileDocumentManager.getInstance().getFile(document) ?: return

    notifySyncForConfig(file, document)
    notifySyncForBuildFile(file)
  }

  private fun notifySyncForConfig(file: VirtualFile, document: Document) {
    // The cheap name check comes first; the file must also be this project's own config file, not
    // just any file with that name.
    if (file.name != ".asfp-project" || file != getAsfpConfigFile(project)) {
      return
    }
    val notificationManager = AsfpNotificationManager.getInstance(project)

    try {
      // A parse failure throws into the catch, which shows the fix-config notice and drops any
      // open sync notices.
      val config = deserializeProjectConfig(document.text)
      notificationManager.clearOpenConfigNeedsFixingNotifications()

      val syncManager = SoongSyncManager.getInstance(project)
      if (syncManager.requiresSync(config)) {
        notificationManager.notifySyncRequiredForConfig()
      } else {
        notificationManager.clearOpenSyncNotifications()
      }
    } catch (_: Exception) {
      notificationManager.notifyConfigNeedsFixing()
      notificationManager.clearOpenSyncNotifications()
    } finally {
      // The document is saved whether parsing succeeded or failed, inside a write action as saving
      // requires.
      runWriteAction { FileDocumentManager.getInstance().saveDocument(document) }
    }
  }

  private fun notifySyncForBuildFile(file: VirtualFile) {
    if (
      file.extension in SOONG_BUILD_FILE_EXTENSIONS &&
        runReadAction { ProjectFileIndex.getInstance(project).isInContent(file) }
    ) {
      // A build file in the project content has changed. Notify user to sync.
      AsfpNotificationManager.getInstance(project).notifySyncRequiredForBuild()
    }
  }

  companion object {
    fun getInstance(project: Project): AsfpFileChangeManager = project.service()
  }
}
