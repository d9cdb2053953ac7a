/*
 * Provides the user actions of the notice that this version cannot open a Lightbuild project,
 * taking their texts and pages from LightbuildProjectUnsupportedNotificationStartupActivity's
 * companion. Two are notification actions that open a page in the browser. The third is invoked as
 * a function and asks in a modal dialog instead.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.BODY
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.DOWNLOAD_PREVIEW_ACTION_TEXT
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.DOWNLOAD_PREVIEW_URL
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.NOT_SUPPORTED_ACTION_TEXT
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.NOT_SUPPORTED_URL
import com.android.tools.idea.projectsystem.lightbuild.startup.LightbuildProjectUnsupportedNotificationStartupActivity.Companion.TITLE
import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.GraphicsEnvironment

/** Opens the page on Lightbuild support. */
internal class ReadMoreAction : NotificationAction(NOT_SUPPORTED_ACTION_TEXT) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) = BrowserUtil.browse(NOT_SUPPORTED_URL)
}

/** Opens the page of preview builds. */
internal class DownloadPreviewAction : NotificationAction(DOWNLOAD_PREVIEW_ACTION_TEXT) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) = BrowserUtil.browse(DOWNLOAD_PREVIEW_URL)
}

/** Tells the user, in a modal dialog, that this version does not support the project; offers the documentation. */
internal class ModallyInterruptAction(private val project: Project) {
  operator fun invoke() {
    // A headless IDE cannot show a modal dialog, so nothing happens there.
    if (GraphicsEnvironment.isHeadless()) return
    // The OK button carries the read-more text, Cancel reads Close, and no icon is shown.
    val choice = Messages.showOkCancelDialog(BODY, TITLE, NOT_SUPPORTED_ACTION_TEXT, "Close", null)
    // Only OK opens the page; any other choice does nothing.
    if (choice == Messages.OK) BrowserUtil.browse(NOT_SUPPORTED_URL)
  }
}
