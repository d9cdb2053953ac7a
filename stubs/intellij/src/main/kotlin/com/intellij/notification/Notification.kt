// Stand-in for the IntelliJ Platform's com.intellij.notification.Notification.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataKey

/** A message for the user, of the group [groupId], with actions shown as its buttons. */
open class Notification(val groupId: String, title: String, val content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  var title: String = title
    private set

  fun setTitle(title: String): Notification = apply { this.title = title }

  /** An important notification stays shown until it is closed or expired. */
  var isImportant: Boolean = false
    private set

  fun setImportant(important: Boolean): Notification = apply { isImportant = important }

  /** A suggestion (a notification that proposes an action) is shown as the other notifications are here. */
  var isSuggestionType: Boolean = false
    private set

  fun setSuggestionType(suggestion: Boolean): Notification = apply { isSuggestionType = suggestion }

  /** Whether [expire] was called: the notification and its actions are no longer usable. */
  var isExpired: Boolean = false
    private set

  fun expire() {
    isExpired = true
  }

  /** Called with the balloon that shows this notification. */
  open fun setBalloon(balloon: com.intellij.openapi.ui.popup.Balloon) {}

  val actions: MutableList<AnAction> = mutableListOf()

  fun addAction(action: AnAction): Notification = apply { actions += action }

  /** The icon shown beside the notification. */
  var icon: javax.swing.Icon? = null

  fun setIcon(icon: javax.swing.Icon?): Notification = apply { this.icon = icon }

  /** Follows the links of [content]. */
  var listener: NotificationListener? = null
    @JvmName("listenerValue") get
    private set

  fun setListener(listener: NotificationListener?): Notification = apply { this.listener = listener }

  /** Shows this notification (see [Notifications.Bus.notify]). */
  fun notify(project: com.intellij.openapi.project.Project?) = Notifications.Bus.notify(this, project)

  companion object {
    /** The notification whose action is being performed. */
    @JvmField
    val KEY: DataKey<Notification> = DataKey.create("Notification")
  }
}
