// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationGroup.
package com.intellij.notification

class NotificationGroup(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType): Notification =
    Notification(displayId, title, content, type)

  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, "", content, type)

  companion object {
    /** The group [groupId] (this host has every group registered). */
    @JvmStatic fun findRegisteredGroup(groupId: String): NotificationGroup? = NotificationGroupManager.getInstance().getNotificationGroup(groupId)
  }
}
