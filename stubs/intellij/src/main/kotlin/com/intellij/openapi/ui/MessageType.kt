// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.MessageType: the kind of a balloon message.
package com.intellij.openapi.ui

import com.intellij.notification.NotificationType

class MessageType private constructor(val notificationType: NotificationType) {
  companion object {
    @JvmField val ERROR = MessageType(NotificationType.ERROR)
    @JvmField val WARNING = MessageType(NotificationType.WARNING)
    @JvmField val INFO = MessageType(NotificationType.INFORMATION)
  }
}
