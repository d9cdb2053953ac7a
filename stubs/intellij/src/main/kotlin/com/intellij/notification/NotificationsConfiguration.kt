// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationsConfiguration: per-group display settings.
package com.intellij.notification

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps only display types, ignoring shouldLog and shouldReadAloud, which the platform stores.
 */
class NotificationsConfiguration private constructor() {
  private val displayTypes = ConcurrentHashMap<String, NotificationDisplayType>()

  fun changeSettings(groupId: String, displayType: NotificationDisplayType, shouldLog: Boolean, shouldReadAloud: Boolean) {
    displayTypes[groupId] = displayType
  }

  fun getDisplayType(groupId: String): NotificationDisplayType = displayTypes[groupId] ?: NotificationDisplayType.BALLOON

  companion object {
    private val instance = NotificationsConfiguration()

    @JvmStatic fun getNotificationsConfiguration(): NotificationsConfiguration = instance
  }
}
