package com.android.tools.cuttlefish

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlin.time.Duration.Companion.seconds

/**
 * Joins the names with a slash; group "a" and instance "1" give "a/1".
 */
internal fun deviceKey(groupName: String, instanceName: String) = "$groupName/$instanceName"

internal val BOOT_STATUS_RETRY_DELAY = 1.seconds

internal fun showCuttlefishErrorNotification(
    project: Project,
    title: String,
    content: String,
) {
    val notification =
        Notification(
            "CuttlefishNotificationGroup",
            title,
            content,
            NotificationType.ERROR,
        )
    val showLogAction =
        object : NotificationAction("View log") {
            override fun actionPerformed(
                e: AnActionEvent,
                notification: Notification,
            ) {
                // If the tool window or its "Log" tab is absent, the action does nothing.
                val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Cuttlefish") ?: return
                val logContent = toolWindow.contentManager.findContent("Log") ?: return
                toolWindow.contentManager.setSelectedContent(logContent)
                toolWindow.activate(null, true)
            }
        }
    notification.addAction(showLogAction)
    // Posts only when an application instance exists; otherwise the notification is never shown.
    ApplicationManager.getApplication()?.let { Notifications.Bus.notify(notification, project) }
}
