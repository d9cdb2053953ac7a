/*
 * Makes a notification expire once its balloon closes: each balloon passed in gets a popup
 * listener that calls expire(). Being abstract, it is used through subclasses that supply the
 * group, text and type.
 */
package com.android.tools.asfp.project

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent

abstract class ExpireOnCloseNotification(groupId: String, content: String, notificationType: NotificationType) :
  Notification(groupId, content, notificationType) {
  override fun setBalloon(balloon: Balloon) {
    super.setBalloon(balloon)
    balloon.addListener(
      object : JBPopupListener {
        // Expire the notification once its balloon is closed.
        override fun onClosed(event: LightweightWindowEvent) {
          expire()
        }
      }
    )
  }
}
