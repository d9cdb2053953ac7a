// Stand-in for the IntelliJ Platform's com.intellij.notification.NotificationType.
package com.intellij.notification

enum class NotificationType { ERROR, WARNING, INFORMATION }
