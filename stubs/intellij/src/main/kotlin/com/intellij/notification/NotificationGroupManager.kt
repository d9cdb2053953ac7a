// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationGroupManager: any group id is a group.
package com.intellij.notification

class NotificationGroupManager private constructor() {
  fun getNotificationGroup(groupId: String): NotificationGroup = NotificationGroup(groupId)

  companion object {
    private val instance = NotificationGroupManager()

    @JvmStatic fun getInstance(): NotificationGroupManager = instance
  }
}
