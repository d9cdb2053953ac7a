package com.android.tools.asfp.project

import com.android.tools.asfp.actions.AsfpOpenConfigAction
import com.android.tools.asfp.sync.PartialSyncAction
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
class AsfpNotificationManager(internal val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.service<AsfpNotificationManager>()
  }

  private val notificationsManager = NotificationsManager.getNotificationsManager()

  /**
   * Notifies the user that the project config does not make sense; the user will be prompted with
   * an action which opens the project config so that it can be fixed.
   */
  fun notifyConfigNeedsFixing() {
    // if a notification exists, then we can avoid the extra work and just exit the function
    if (openConfigNeedsFixingNotifications.isNotEmpty()) {
      // This keeps repeated malformed edits from stacking duplicate error notifications.
      return
    }
    Notifications.Bus.notify(AsfpFixConfigNotification(), project)
  }

  /**
   * Notifies the user that the project config file has been changed, and that the user should sync
   * the project to ensure consistency; the user will be prompted with a "Sync Project" action and a
   * "Partial Sync" action.
   */
  fun notifySyncRequiredForConfig() {
    // if a notification exists, then we can avoid the extra work and just exit the function
    if (openSyncNotifications.any { it is ProjectConfigFileChangeAsfpSyncNotification }) {
      return
    }
    // Only the config variant is checked above, so an open build-file notification does not
    // suppress this one.
    Notifications.Bus.notify(ProjectConfigFileChangeAsfpSyncNotification(), project)
  }

  /**
   * Notifies the user that a build file has been changed, and that the user should sync the project
   * to ensure consistency; the user will be prompted with a "Sync Project" action and a "Partial
   * Sync" action.
   */
  fun notifySyncRequiredForBuild() {
    // if a notification exists, then we can avoid the extra work and just exit the function
    if (openSyncNotifications.any { it is BuildFileChangeAsfpSyncNotification }) {
      return
    }
    Notifications.Bus.notify(BuildFileChangeAsfpSyncNotification(), project)
  }

  /**
   * Notifies the user that a code style import was successful.
   *
   * @param codeStyleFile the code style file that the user chose
   * @see AsfpCodeStyleImportNotification
   */
  fun notifyCodeStyleImported(codeStyleFile: VirtualFile) {
    // This is not deduplicated, so every import shows its own notification.
    Notifications.Bus.notify(AsfpCodeStyleImportNotification(codeStyleFile), project)
  }

  /** Expires all notifications of type [AsfpSyncNotification]. */
  fun clearOpenSyncNotifications() {
    // This expires both the config and build-file variants, since both extend
    // AsfpSyncNotification.
    openSyncNotifications.forEach { it.expire() }
  }

  /** Expires all notifications of type [AsfpFixConfigNotification]. */
  fun clearOpenConfigNeedsFixingNotifications() {
    openConfigNeedsFixingNotifications.forEach { it.expire() }
  }

  /**
   * The result is queried from the platform on each access, and no local list is kept.
   */
  @VisibleForTesting
  val openSyncNotifications: Array<AsfpSyncNotification>
    get() =
      notificationsManager
        .getNotificationsOfType(AsfpSyncNotification::class.java, project)

  @VisibleForTesting
  val openConfigNeedsFixingNotifications: Array<AsfpFixConfigNotification>
    get() =
      notificationsManager
        .getNotificationsOfType(AsfpFixConfigNotification::class.java, project)

  /**
   * This is an inner class so the link listener can reach the manager's project.
   */
  inner class ProjectConfigFileChangeAsfpSyncNotification :
    AsfpSyncNotification("Project and <a href=\"open-config\">config</a> are out of sync!") {
    init {
      setListener { _, event ->
        if (
          event.eventType == HyperlinkEvent.EventType.ACTIVATED && event.description == "open-config"
        ) {
          AsfpProjectManager.getInstance(project).openConfigFile()
        }
      }
    }
  }

  class BuildFileChangeAsfpSyncNotification :
    AsfpSyncNotification(
      "Changes in Soong build files have been detected. Consider syncing to update your project."
    )

  abstract class AsfpSyncNotification(content: String) :
    ExpireOnCloseNotification("Asfp Action Required", content, NotificationType.WARNING) {
    /**
     * Every sync notification offers both a full and a partial sync action.
     */
    init {
      addAction(SyncProjectAction())
      addAction(PartialSyncAction())
    }
  }

  /**
   * The open-config action lets the user jump straight to the malformed file.
   */
  class AsfpFixConfigNotification :
    ExpireOnCloseNotification(
      "Asfp Action Required",
      "Project config is malformed!",
      NotificationType.ERROR
    ) {
    init {
      addAction(AsfpOpenConfigAction())
    }
  }

  /**
   * This is an inner class so the open action can use the manager's project.
   */
  inner class AsfpCodeStyleImportNotification(val codeStyleFile: VirtualFile) :
    Notification(
      "Asfp Info",
      "Successfully imported codestyle from ${codeStyleFile.name}.",
      NotificationType.INFORMATION
    ) {
    init {
      addAction(
        object : AnAction("Open ${codeStyleFile.name}") {
          override fun actionPerformed(e: AnActionEvent) {
            // The true argument gives the opened editor focus.
            FileEditorManager.getInstance(this@AsfpNotificationManager.project)
              .openFile(codeStyleFile, true)
          }
        }
      )
    }
  }
}
