// Stand-in for the IDE's showError (com.android.tools.idea.execution.common.debug.utils): tells the user that a debug
// session could not start, as an error notification naming the session.
package com.android.tools.idea.execution.common.debug.utils

import com.intellij.execution.ExecutionException
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

fun showError(project: Project, error: ExecutionException, sessionName: String) {
  NotificationGroupManager.getInstance().getNotificationGroup("Debugger")
    .createNotification("$sessionName: ${error.message}", NotificationType.ERROR)
    .notify(project)
}
