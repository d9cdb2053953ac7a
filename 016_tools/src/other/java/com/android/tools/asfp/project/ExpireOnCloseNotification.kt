/*
 * Notification base type that expires itself when its balloon closes. When the platform attaches a
 * balloon, a listener is added that runs at two points. Before showing, it passes the balloon's
 * component to disableCaretOfAllEditorPanes. On close, it expires the notification.
 */
package com.android.tools.asfp.project

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.BalloonImpl

internal abstract class ExpireOnCloseNotification(
    groupId: String,
    content: String,
    notificationType: NotificationType,
) : Notification(groupId, content, notificationType) {
    override fun setBalloon(balloon: Balloon) {
        super.setBalloon(balloon)
        balloon.addListener(
            object : JBPopupListener {
                override fun beforeShown(event: LightweightWindowEvent) {
                    (balloon as? BalloonImpl)?.run {
                        component?.let { disableCaretOfAllEditorPanes(it) }
                    }
                }

                override fun onClosed(event: LightweightWindowEvent) {
                    expire()
                }
            }
        )
    }
}
