// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.ShowLogAction: "Show Log" opens the IDE's log folder.
package com.intellij.ide.actions

import com.intellij.notification.NotificationAction
import com.intellij.openapi.application.PathManager
import java.awt.Desktop
import java.io.File

object ShowLogAction {
  @JvmStatic
  fun notificationAction(): NotificationAction = NotificationAction.createSimple("Show Log") {
    val folder = File(PathManager.getLogPath())
    if (folder.isDirectory && Desktop.isDesktopSupported()) Desktop.getDesktop().open(folder)
  }
}
