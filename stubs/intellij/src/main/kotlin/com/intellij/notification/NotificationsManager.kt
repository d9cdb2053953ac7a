// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationsManager: the notifications shown and not
// yet expired, per project.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsManager private constructor() {
  private val shown = CopyOnWriteArrayList<Pair<Notification, Project?>>()

  /** Records [notification], shown for [project]; called by [Notifications.Bus.notify]. */
  fun showNotification(notification: Notification, project: Project?) {
    shown += notification to project
  }

  /** The unexpired notifications of [type] shown for [project] (or for no project, when it is null). */
  @Suppress("UNCHECKED_CAST")
  fun <T : Notification> getNotificationsOfType(type: Class<T>, project: Project?): Array<T> {
    shown.removeIf { it.first.isExpired }
    val matching = shown.filter { (n, p) -> type.isInstance(n) && (project == null || p == null || p == project) }.map { it.first }
    return (java.lang.reflect.Array.newInstance(type, matching.size) as Array<T>).also { array ->
      matching.forEachIndexed { i, n -> array[i] = n as T }
    }
  }

  companion object {
    private val instance = NotificationsManager()

    @JvmStatic fun getNotificationsManager(): NotificationsManager = instance
  }
}
