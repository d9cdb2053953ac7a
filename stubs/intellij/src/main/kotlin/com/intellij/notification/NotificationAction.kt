// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationAction.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** An action of a notification: it is given the notification it was clicked on. */
abstract class NotificationAction(text: String?) : AnAction(text) {
  final override fun actionPerformed(e: AnActionEvent) = actionPerformed(e, e.getRequiredData(Notification.KEY))

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  companion object {
    /** An action with [text] that runs [action] with the event and the notification. */
    @JvmStatic
    fun create(text: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
    }

    /** An action with [text] that runs [action]. */
    @JvmStatic
    fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action.run()
    }
  }
}
