/*
 * Creates and tracks this project's notifications: sync prompts, a malformed-config error and a
 * codestyle-import notice. It keeps no list of its own. Open notifications are looked up by type
 * from the platform NotificationsManager each time, and that lookup drives both the de-duplication
 * in the notify methods and the expiry in the clear methods. The sync and fix-config kinds extend
 * ExpireOnCloseNotification, and only those two kinds can be found and expired later.
 */
package com.android.tools.asfp.project

import com.android.tools.asfp.actions.AsfpOpenConfigAction
import com.android.tools.asfp.actions.SyncProjectAction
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

@Service(Service.Level.PROJECT)
class AsfpNotificationManager(private val project: Project) {
    private val notificationsManager = NotificationsManager.getNotificationsManager()

    companion object {
        fun getInstance(project: Project): AsfpNotificationManager = project.service()
        // An extension function, so the message for a file is built as
        // file.syncNotificationMessage().
        fun VirtualFile.syncNotificationMessage(): String = "Changes were detected in ${name} that require syncing your project."
    }

    /**
     * The message comes from triggerFile when one is given, and otherwise from content; if both
     * are null, the !! throws. As the common abstract base, this is the type queried to find every
     * open sync prompt.
     */
    abstract inner class AsfpSyncNotification(
        val triggerFile: VirtualFile? = null,
        content: String? = null
    ) :
        ExpireOnCloseNotification(
            "Asfp Action Required",
            triggerFile?.syncNotificationMessage()
                ?: content!!,
            NotificationType.WARNING
        ) {
    }

    /**
     * Built with content only, so triggerFile stays null. Clearing by file never matches it; only
     * clearOpenSyncNotifications() with no argument expires it.
     */
    inner class GenericAsfpSyncNotification(content: String) : AsfpSyncNotification(content = content) {
        init {
            addAction(SyncProjectAction())
        }
    }

    /**
     * Go to File opens the same file that produced the message.
     */
    inner class FileChangeAsfpSyncNotification(triggerFile: VirtualFile) : AsfpSyncNotification(triggerFile) {
        init {
            addAction(SyncProjectAction())
            addAction(object : AnAction("Go to File") {
                override fun actionPerformed(e: AnActionEvent) {
                    FileEditorManager.getInstance(project).openFile(triggerFile)
                }
            })
        }
    }

    inner class AsfpFixConfigNotification : ExpireOnCloseNotification(
        "Asfp Action Required",
        "Project config is malformed!",
        NotificationType.ERROR
    ) {
        init {
            addAction(AsfpOpenConfigAction())
        }
    }

    /**
     * Extends plain Notification rather than the expiring base, so neither open-notification query
     * returns it and nothing here can expire it.
     */
    inner class AsfpCodeStyleImportNotification(val codeStyleFile: VirtualFile) : Notification(
        "Asfp Info",
        "Successfully imported codestyle from ${codeStyleFile.name}.",
        NotificationType.INFORMATION
    ) {
        init {
            addAction(object : AnAction("View Codestyle File") {
                override fun actionPerformed(e: AnActionEvent) {
                    FileEditorManager.getInstance(project).openFile(codeStyleFile)
                }
            })
        }
    }

    /**
     * This can be called on every failed parse of the config, and the isEmpty check keeps it to a
     * single open error.
     */
    fun notifyConfigNeedsFixing() {
        if (openConfigNeedsFixingNotifications.isEmpty()) {
            Notifications.Bus.notify(AsfpFixConfigNotification(), project)
        }
    }

    fun notifySyncRequired(triggerFile: VirtualFile) {
        // De-duplicates by file: another edit to the same file while its prompt is open adds
        // nothing.
        if (openSyncNotifications.any { it.triggerFile == triggerFile }) {
            return
        }
        Notifications.Bus.notify(FileChangeAsfpSyncNotification(triggerFile), project)
    }

    fun notifySyncRequired(content: String) {
        // The text is compared against every open sync prompt, including file-based ones, so a
        // file prompt with the same message also suppresses this one.
        if (openSyncNotifications.any { it.content == content }) {
            return
        }
        Notifications.Bus.notify(GenericAsfpSyncNotification(content), project)
    }

    fun notifyCodeStyleImported(codeStyleFile: VirtualFile) {
        Notifications.Bus.notify(AsfpCodeStyleImportNotification(codeStyleFile), project)
    }

    /**
     * Null expires all sync prompts; a file expires only the prompts raised for that file.
     */
    fun clearOpenSyncNotifications(triggerFile: VirtualFile? = null) {
        openSyncNotifications.forEach {
            if (triggerFile == null ||
                triggerFile == it.triggerFile) {
                it.expire()
            }
        }
    }

    fun clearOpenConfigNeedsFixingNotifications() {
        openConfigNeedsFixingNotifications.forEach {
            it.expire()
        }
    }

    /**
     * Queried fresh from the NotificationsManager on each read rather than cached.
     */
    @get:VisibleForTesting
    val openSyncNotifications: Array<AsfpSyncNotification>
        get() = notificationsManager.getNotificationsOfType(AsfpSyncNotification::class.java, project)

    @get:VisibleForTesting
    val openConfigNeedsFixingNotifications: Array<AsfpFixConfigNotification>
        get() = notificationsManager.getNotificationsOfType(AsfpFixConfigNotification::class.java, project)
}
