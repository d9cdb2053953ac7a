package com.android.studio.ml.designer.compose.preview.utils

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/** Shows [message] as an error balloon of the plug-in's notification group. */
fun showErrorNotification(message: String, project: Project) {
  NotificationGroupManager.getInstance().getNotificationGroup("Gemini")
    .createNotification(message, NotificationType.ERROR)
    .notify(project)
}
