/*
 * Shows an informational notification on project startup that advertises the attach-debugger
 * action, unless the user has opted out or a "Debug" tool window has appeared. execute first
 * subscribes to tool-window events, then waits ten seconds, suspends until some device is ready,
 * online and not transitioning, waits five more seconds, and calls showAdvertisement. The posted
 * notifications and the shown flag are shared with the tool-window listener, which expires every
 * pending notification once "Debug" is shown.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import fleet.multiplatform.shims.ConcurrentHashSet
import icons.StudioIcons
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class EnhancedAttachProcessAdvertiser : ProjectActivity {

  companion object {
    private const val NOTIFICATION_GROUP_ID = "Enhanced Attach Process"
    private const val DELAY_AFTER_PROJECT_OPENED = 10_000L // ms
    private const val DELAY_AFTER_DEVICE_CONNECTED = 5_000L // ms

    /**
     * Application-wide boolean key. Once it is true, neither execute nor showAdvertisement posts
     * anything.
     */
    private const val DO_NOT_SHOW_AGAIN = "asfp.debug.attach.process.advertiser.user.dismissed"

  }

  /**
   * Notifications posted so far. showAdvertisement adds to it, and the tool-window listener
   * removes and expires them, possibly from another thread.
   */
  private val notifications: MutableSet<Notification> = ConcurrentHashSet()
  /**
   * Set by the listener when "Debug" is shown, and checked both before and after the waits.
   */
  private val attachProcessWindowAlreadyShown = AtomicBoolean()

  override suspend fun execute(project: Project) {

    if (ApplicationManager.getApplication().isUnitTestMode) {
      return
    }

    if (PropertiesComponent.getInstance().getBoolean(DO_NOT_SHOW_AGAIN)) {
      return
    }

    if (attachProcessWindowAlreadyShown.get()) {
      return
    }

    // Subscribes before the delays, so a "Debug" window shown while waiting still suppresses the
    // advertisement. The connection is disposed along with the project.
    watchAttachProcessTool(project, project)

    // wait a while after the project has opened
    delay(DELAY_AFTER_PROJECT_OPENED)

    // Wait for a device that is ready, online and not transitioning.
    val deviceProvisioner = project.service<DeviceProvisionerService>().deviceProvisioner
    // first suspends until the device flow emits a list holding at least one qualifying device. An
    // empty list never satisfies it.
    deviceProvisioner.devices.first { allDevices ->
      allDevices.any { device ->
        val state = device.state
        state.isReady && state.isOnline && !state.isTransitioning
      }
    }

    // Since we don't know when the device becomes available, wait a little for it to be ready.
    delay(DELAY_AFTER_DEVICE_CONNECTED)

    showAdvertisement(project)
  }

  private fun showAdvertisement(project: Project) {

    // Checked again because the user may have opted out or opened "Debug" during the
    // fifteen-second wait.
    if (PropertiesComponent.getInstance().getBoolean(DO_NOT_SHOW_AGAIN)) {
      return
    }

    if (attachProcessWindowAlreadyShown.get()) {
      return
    }

    // A shortcut text such as "Ctrl+D" becomes the title suffix " (Ctrl+D)". With no keyboard
    // shortcut, the suffix is empty.
    val shortcutSuffix = findKeyboardShortcut()?.let { " ($it)" } ?: ""

    val notification = Notification(
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID).displayId,
      "Attach Debugger to Android process$shortcutSuffix",
      "ASfP has an attach dialog built with the needs of Android platform developers in mind.",
      NotificationType.INFORMATION
    )

    notification.icon = StudioIcons.Shell.Toolbar.ATTACH_DEBUGGER

    notification.addAction(object : NotificationAction("Try it now") {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Runs the connect action directly with the notification's action event.
        ConnectSystemProcessDebuggerAction().actionPerformed(e)
      }
    })

    notification.addAction(object : NotificationAction("Do not show again") {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Only stores the opt-out; this action does not expire the current notification itself.
        PropertiesComponent.getInstance().setValue(DO_NOT_SHOW_AGAIN, true)
      }
    })

    notification.notify(project)
    // Recorded so the "Debug" listener can expire it later.
    notifications.add(notification)
  }

  private fun findKeyboardShortcut(): String? {
    val keyMap = KeymapManagerEx.getInstanceEx()
      .activeKeymap

    // Non-keyboard shortcuts are skipped. The result is null when the action has no keyboard
    // shortcut in the active keymap.
    val keyboardShortcut = keyMap.getShortcuts("AsfpAndroidConnectDebuggerAction")
      .firstOrNull { shortcut -> shortcut is KeyboardShortcut }

    return keyboardShortcut?.let { shortcut ->
      KeymapUtil.getShortcutText(shortcut)
    }
  }

  private fun watchAttachProcessTool(project: Project, parentDisposable: Disposable) {

    val connection = project.messageBus.connect()
    // Ties the connection to parentDisposable, so it is released with the project even if "Debug"
    // is never shown.
    Disposer.register(parentDisposable, connection)

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {

        // Matches on tool-window id only; showing any other window leaves advertisements pending.
        if (toolWindow.id == "Debug") {
          attachProcessWindowAlreadyShown.set(true)

          // expire every pending advertisement, repeating while new ones still arrive
          while (notifications.isNotEmpty()) {
            notifications.forEach {
              notifications.remove(it)
              it.expire()
            }
          }
          // After the first "Debug" window, the listener stops receiving events, so later shows
          // have no effect.
          connection.disconnect()
          Disposer.dispose(connection)
        }
      }
    })
  }
}
