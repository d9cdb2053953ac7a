/*
 * Shows and expires the IDE notifications that prompt an Asfp user to sync, fix a malformed
 * config, or view an imported code style. No list of notices is stored here. Open notices are
 * looked up from the platform's NotificationsManager by class each time, and the notify methods
 * use that lookup to avoid stacking duplicates of the same kind. Sync prompts share one base
 * class, so they can be cleared together, and each gets its sync actions when it is created.
 */
package com.android.tools.asfp.project

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.actions.AsfpOpenConfigAction
import com.android.tools.asfp.sync.PartialSyncAction
import com.android.tools.asfp.sync.SyncMode
import com.android.tools.asfp.sync.SyncProjectAction
import com.google.common.annotations.VisibleForTesting
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.event.HyperlinkEvent

@Service(Service.Level.PROJECT)
@StabilityInferred(parameters = 0)
class AsfpNotificationManager(private val project: Project) {
  private val notificationsManager = NotificationsManager.getNotificationsManager()

  fun notifyConfigNeedsFixing() {
    // Only one fix-config notice is shown at a time; later calls while one is open do nothing.
    if (openConfigNeedsFixingNotifications.isEmpty()) {
      Notifications.Bus.notify(AsfpFixConfigNotification(), project)
    }
  }

  fun notifySyncRequiredForConfig() {
    // Duplicates are checked per subclass, so a config prompt and a build prompt can be open at
    // once.
    if (openSyncNotifications.any { it is ProjectConfigFileChangeAsfpSyncNotification }) {
      return
    }
    Notifications.Bus.notify(ProjectConfigFileChangeAsfpSyncNotification(), project)
  }

  fun notifySyncRequiredForBuild() {
    if (openSyncNotifications.any { it is BuildFileChangeAsfpSyncNotification }) {
      return
    }
    Notifications.Bus.notify(BuildFileChangeAsfpSyncNotification(), project)
  }

  fun notifyWarmRestoreFailed() {
    if (openSyncNotifications.any { it is WarmRestoreFailedAsfpSyncNotification }) {
      return
    }
    Notifications.Bus.notify(WarmRestoreFailedAsfpSyncNotification(), project)
  }

  fun notifyCodeStyleImported(codeStyleFile: VirtualFile) {
    // Not deduplicated: each import adds a new notice.
    Notifications.Bus.notify(AsfpCodeStyleImportNotification(codeStyleFile), project)
  }

  fun clearOpenSyncNotifications() {
    // Expires every subclass of AsfpSyncNotification, whatever triggered it.
    openSyncNotifications.forEach { it.expire() }
  }

  fun clearOpenConfigNeedsFixingNotifications() {
    openConfigNeedsFixingNotifications.forEach { it.expire() }
  }

  @get:VisibleForTesting
  val openSyncNotifications: Array<AsfpSyncNotification>
    get() = notificationsManager.getNotificationsOfType(AsfpSyncNotification::class.java, project)

  @get:VisibleForTesting
  val openConfigNeedsFixingNotifications: Array<AsfpFixConfigNotification>
    get() =
      notificationsManager.getNotificationsOfType(AsfpFixConfigNotification::class.java, project)

  @StabilityInferred(parameters = 0)
  abstract class AsfpSyncNotification(content: String) :
    ExpireOnCloseNotification("Asfp Action Required", content, NotificationType.WARNING) {
    init {
      addAction(SyncProjectAction())
      // The partial sync action is offered only when the current sync mode is not lazy, and the
      // check runs once, at construction.
      if (!SyncMode.current().lazy) {
        addAction(PartialSyncAction())
      }
    }
  }

  inner class ProjectConfigFileChangeAsfpSyncNotification :
    AsfpSyncNotification("Project and <a href=\"open-config\">config</a> are out of sync!") {
    init {
      // Reacts only to activated clicks whose description matches the open-config href in the
      // message; being an inner class gives it the project.
      setListener { _, event ->
        if (
          event.eventType == HyperlinkEvent.EventType.ACTIVATED && event.description == "open-config"
        ) {
          AsfpProjectManager.getInstance(project).openConfigFile()
        }
      }
    }
  }

  @StabilityInferred(parameters = 0)
  class BuildFileChangeAsfpSyncNotification :
    AsfpSyncNotification(
      "Changes in Soong build files have been detected. Consider syncing to update your project."
    )

  @StabilityInferred(parameters = 0)
  class WarmRestoreFailedAsfpSyncNotification :
    AsfpSyncNotification(
      "Soong build metadata could not be restored from the last sync (build artifacts may be missing or unreadable). Sync the project to restore full IDE support."
    )

  @StabilityInferred(parameters = 0)
  class AsfpFixConfigNotification :
    ExpireOnCloseNotification(
      "Asfp Action Required",
      "Project config is malformed!",
      NotificationType.ERROR,
    ) {
    init {
      addAction(AsfpOpenConfigAction())
    }
  }

  /**
   * Inner so the view action can open the file in this project's editor.
   */
  inner class AsfpCodeStyleImportNotification(val codeStyleFile: VirtualFile) :
    Notification(
      "Asfp Info",
      "Successfully imported codestyle from ${codeStyleFile.name}.",
      NotificationType.INFORMATION,
    ) {
    init {
      addAction(
        object : AnAction("View Codestyle File") {
          override fun actionPerformed(e: AnActionEvent) {
            FileEditorManager.getInstance(project).openFile(codeStyleFile)
          }
        }
      )
    }
  }

  companion object {
    /**
     * Returns the single per-project service instance.
     */
    fun getInstance(project: Project) = project.service<AsfpNotificationManager>()
  }
}
