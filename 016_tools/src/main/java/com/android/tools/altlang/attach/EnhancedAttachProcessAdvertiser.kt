/*
 * Runs as a project startup activity that advertises an attach-to-process action through an IDE
 * notification. execute subscribes a tool-window listener first, then suspends on two fixed delays
 * and on the device provisioner's device flow until any device is online, and finally calls
 * showAdvertisement. Both execute and showAdvertisement return early if either of two flags is
 * set: the persisted application-level flag set by the notification's "Do not show again" action,
 * or the shared atomic flag set by the listener when the debug tool window is shown. Shown
 * notifications are kept in a concurrent set so the listener can expire them before disconnecting.
 */
package com.android.tools.altlang.attach

import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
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
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import icons.StudioIcons
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Shows a notification informing the user that the enhanced attach process dialog is available.
 *
 * Waits a while after the project is opened, then waits until a device is online and shows the
 * notification a few seconds later.
 *
 * Once the debug tool window is shown, the notifications are expired. The user can also
 * permanently turn off the notifications through their notification.
 */
internal class EnhancedAttachProcessAdvertiser : ProjectActivity {
  /**
   * Filled by showAdvertisement and drained by the debug tool window listener; a concurrent key
   * set lets the listener remove entries while iterating.
   */
  private val notifications = ConcurrentHashMap.newKeySet<Notification>()
  /**
   * Set once the debug tool window is shown and never reset, so later checks on this instance
   * return early.
   */
  private val attachProcessWindowAlreadyShown = AtomicBoolean(false)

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

    // Subscribed before the delays, so a debug window shown during the waits still sets the flag;
    // the project is the parent disposable, so the connection is released with the project.
    watchAttachProcessTool(project, project)
    delay(DELAY_AFTER_PROJECT_OPENED)

    // Wait until at least one device is online.
    val provisioner = project.service<DeviceProvisionerService>().deviceProvisioner
    // first with a predicate suspends until an emitted device list contains any online device, so
    // this can wait indefinitely if none comes online.
    provisioner.devices.first {
      it.any { provisionerDevice ->
        provisionerDevice.state.isOnline()
      }
    }

    delay(DELAY_AFTER_DEVICE_CONNECTED)

    showAdvertisement(project)
  }

  private fun showAdvertisement(project: Project) {
    // Checked again because the preference is application-wide and may have been set during
    // execute's waits, for example by another project's notification.
    if (PropertiesComponent.getInstance().getBoolean(DO_NOT_SHOW_AGAIN)) {
      return
    }

    if (attachProcessWindowAlreadyShown.get()) {
      return
    }

    val keyboardShortcut = findKeyboardShortcut()
    // Example: a shortcut text of Ctrl+Alt+F5 gives a title ending in " (Ctrl+Alt+F5)"; with no
    // keyboard shortcut the title has no suffix.
    val keyboardShortcutSuffix = if (keyboardShortcut != null) " ($keyboardShortcut)" else ""

    val notification = Notification(
      NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID).displayId,
      "Attach Debugger to Android process${keyboardShortcutSuffix}",
      "ASfP has an attach dialog built with the needs of Android platform developers in mind.",
      NotificationType.INFORMATION,
    )
    notification.icon = StudioIcons.Shell.Toolbar.ATTACH_DEBUGGER
    notification.addAction(object : NotificationAction("Open Attach to Process...") {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // The action is looked up by id at click time; if no action has that id, getAction returns
        // null and the click does nothing.
        ActionManager.getInstance()
          .getAction("EnhancedAndroidConnectDebuggerAction")
          ?.actionPerformed(e)
      }
    })

    notification.addAction(object : NotificationAction("Do not show again") {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        // Only stores the flag; it does not expire this notification and takes effect at the next
        // check in execute or showAdvertisement.
        PropertiesComponent.getInstance().setValue(DO_NOT_SHOW_AGAIN, true)
      }
    })

    notification.notify(project)
    // Recorded so the debug window listener can expire it later.
    notifications.add(notification)
  }

  private fun findKeyboardShortcut(): String? {
    val activeKeymap = KeymapManagerEx.getInstanceEx().activeKeymap
    val shortcuts = activeKeymap.getShortcuts("EnhancedAndroidConnectDebuggerAction")
    // Other shortcut kinds are skipped; the first keyboard shortcut in keymap order is used, and
    // null is returned when there is none.
    val keyboardShortcut = shortcuts.firstOrNull { it is KeyboardShortcut }
    return keyboardShortcut?.let { KeymapUtil.getShortcutText(it) }
  }

  private fun watchAttachProcessTool(project: Project, parentDisposable: Disposable) {
    val connection = project.messageBus.connect()
    Disposer.register(parentDisposable, connection)

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        if (toolWindow.id == ToolWindowId.DEBUG) {
          attachProcessWindowAlreadyShown.set(true)

          // The outer loop repeats until the set is empty, covering notifications added while the
          // inner iteration runs, which the iterator may not see.
          while (notifications.isNotEmpty()) {
            for (notification in notifications) {
              notifications.remove(notification)
              notification.expire()
            }
          }

          // Disconnecting stops further callbacks, so only the first showing of the debug window
          // expires notifications.
          connection.disconnect()
          Disposer.dispose(connection)
        }
      }
    })
  }

  companion object {
    /**
     *  Time in ms to wait after the project is opened before waiting for a device.
     */
    private const val DELAY_AFTER_PROJECT_OPENED = 10000L
    /**
     * Time in ms to wait after a device is online before showing the notification.
     */
    private const val DELAY_AFTER_DEVICE_CONNECTED = 5000L

    /**
     * Key in the application-level PropertiesComponent, so the opt-out applies to every project.
     */
    private const val DO_NOT_SHOW_AGAIN = "asfp.debug.attach.process.advertiser.user.dismissed"

    private const val NOTIFICATION_GROUP_ID = "Enhanced attach process"
  }
}
