/*
 * Shows a one-time information notification that points users to the enhanced attach dialog. It
 * waits until the project has opened and a device is ready, and it is skipped if the user opted
 * out or the Debug tool window has been shown. execute checks both conditions, subscribes a
 * tool-window listener, then suspends through two delays and a wait for a device before calling
 * showAdvertisement, which checks the conditions again. The listener and the activity share the
 * notification set and the shown flag, so the listener can expire notifications that are already
 * up.
 */
package com.android.tools.altlang.attach

import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.util.application
import icons.StudioIcons
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * [ProjectActivity] responsible for advertising the presence of the enhanced attach process dialog.
 */
class EnhancedAttachProcessAdvertiser : ProjectActivity {
  /**
   * Collects every notification shown so the listener can expire them later. A concurrent set lets
   * the listener and the activity add and remove entries without extra locking.
   */
  private val notifications = ConcurrentHashMap.newKeySet<Notification>()
  /**
   * Set only by the listener once the Debug tool window is shown, and never reset. It is checked
   * before the waits in execute and again in showAdvertisement.
   */
  private val attachProcessWindowAlreadyShown = AtomicBoolean()

  override suspend fun execute(project: Project) {
    if (application.isUnitTestMode) {
      return
    }

    // Return early without further suspensions once the advertisement has been dismissed.
    if (AttachPersistenceKeys.ADVERTISER_DISMISSED.getBoolean(PropertiesComponent.getInstance())) {
      return
    }

    if (attachProcessWindowAlreadyShown.get()) {
      return
    }

    // Subscribed before any suspension, so a Debug window opened during the waits still suppresses
    // the advertisement. The project is the parent disposable, so the connection is released when
    // the project closes.
    watchAttachProcessTool(project, project)

    // Delay 10 seconds before checking for a device.
    delay(DELAY_AFTER_PROJECT_OPENED)

    val deviceProvisioner = project.service<DeviceProvisionerService>().deviceProvisioner

    // The match itself is discarded; first only suspends until some emitted list holds a device
    // that is ready, online and not transitioning. If no device ever qualifies, execute stays
    // suspended and nothing is shown.
    deviceProvisioner.devices.first { devices ->
      devices.any { device ->
        device.state.let { it.isReady && it.isOnline && !it.isTransitioning }
      }
    }
    // A 5 second delay after we detect that a device is ready.
    delay(DELAY_AFTER_DEVICE_CONNECTED)

    showAdvertisement(project)
  }

  private fun showAdvertisement(project: Project) {
    // Checked again because the user may have dismissed the advertisement, or the Debug window may
    // have opened, while execute was suspended.
    if (AttachPersistenceKeys.ADVERTISER_DISMISSED.getBoolean(PropertiesComponent.getInstance())) {
      return
    }

    if (attachProcessWindowAlreadyShown.get()) {
      return
    }

    val keyboardShortcutText = findKeyboardShortcut()
    // A shortcut text such as "Ctrl+F5" becomes " (Ctrl+F5)" in the title. With no keyboard
    // shortcut bound, the title gets no suffix.
    val shortcutSuffix = keyboardShortcutText?.let { " ($it)" } ?: ""
    val content = "ASfP has an attach dialog built with the needs of Android platform developers in mind."
    val title = "Attach Debugger to Android process$shortcutSuffix"

    val notification = Notification(
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID).displayId,
      title,
      content,
      NotificationType.INFORMATION,
    )

    notification.icon = StudioIcons.Shell.Toolbar.ATTACH_DEBUGGER

    notification.addAction(object : NotificationAction("Try it now") {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        ConnectSystemProcessDebuggerAction().actionPerformed(e)
      }
    })

    notification.addAction(object : NotificationAction("Do not show again") {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Persisted, so later runs of execute and showAdvertisement return before waiting or
        // showing anything.
        AttachPersistenceKeys.ADVERTISER_DISMISSED.setBoolean(PropertiesComponent.getInstance(), true)
      }
    })

    notification.notify(project)
    // Registered after notify so the Debug-window listener can expire this notification later.
    notifications.add(notification)
  }

  // Returns the text of the first keyboard shortcut bound to the enhanced attach action, if any.
  private fun findKeyboardShortcut(): String? {
    val keymap = KeymapManagerEx.getInstanceEx().activeKeymap
    // Mouse and other non-keyboard shortcuts are skipped. The result is null when no keyboard
    // shortcut is bound.
    return keymap.getShortcuts("EnhancedAndroidConnectDebuggerAction")
      .firstNotNullOfOrNull { it as? KeyboardShortcut }
      ?.let(KeymapUtil::getShortcutText)
  }

  private fun watchAttachProcessTool(project: Project, parentDisposable: Disposable) {
    // connect() is given no parent here, so the next line ties the connection's lifetime to
    // parentDisposable.
    val connection = project.messageBus.connect()
    Disposer.register(parentDisposable, connection)
    connection.subscribe(
      ToolWindowManagerListener.TOPIC,
      object : ToolWindowManagerListener {
        override fun toolWindowShown(toolWindow: ToolWindow) {
          if (toolWindow.id != ToolWindowId.DEBUG) {
            return
          }

          attachProcessWindowAlreadyShown.set(true)

          // Clear all of our advertisements, looping in case a new notification was added while
          // the set was being emptied.
          while (!notifications.isEmpty()) {
            // Removing entries during forEach is allowed on a ConcurrentHashMap key set, because
            // its iterator does not throw on concurrent change.
            notifications.forEach {
              notifications.remove(it)
              it.expire()
            }
          }

          // That's all we need to watch for.
          connection.disconnect()
          Disposer.dispose(connection)
        }
      }
    )
  }

  companion object {
    private const val DELAY_AFTER_PROJECT_OPENED = 10 * 1000L
    private const val DELAY_AFTER_DEVICE_CONNECTED = 5 * 1000L
    private const val NOTIFICATION_GROUP_ID = "Enhanced attach process"
  }
}
