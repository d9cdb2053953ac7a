package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SmlBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

private const val TRANSFORM_NOTIFICATION_GROUP = "Gemini Transforms"

/** Tells the user that the transform [title] failed with [error] (message [messageKey]), offering to try again. */
fun notifyTransformError(project: Project, title: String?, messageKey: String, error: Throwable, retry: () -> Unit) =
  notifyTransform(project, title, SmlBundle.message(messageKey) + (error.message?.let { "\n$it" } ?: ""), NotificationType.ERROR, retry)

/** Tells the user about the transform [title] (message [messageKey]), offering to try again. */
fun notifyTransformInfo(project: Project, title: String?, messageKey: String, retry: () -> Unit) =
  notifyTransform(project, title, SmlBundle.message(messageKey), NotificationType.INFORMATION, retry)

private fun notifyTransform(project: Project, title: String?, content: String, type: NotificationType, retry: () -> Unit) {
  Notification(TRANSFORM_NOTIFICATION_GROUP, title.orEmpty(), content, type)
    .addAction(NotificationAction.createSimple(SmlBundle.message("sml.studiobot.transform.retry")) { retry() })
    .notify(project)
}
