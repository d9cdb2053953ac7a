// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationListener: follows a notification's links.
package com.intellij.notification

import javax.swing.event.HyperlinkEvent

fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)
}
