package com.android.tools.asfp.run.app

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.tools.asfp.debug.dap.soong.ProductInstalledFiles
import com.android.tools.asfp.run.nativebinary.NativeBinaryArtifacts
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.intellij.execution.ExecutionException
import com.intellij.execution.ui.ConsoleView
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay

/**
 * Deploys a module with adevice and waits for the device to come back ready.
 */
class AdeviceDeploy(
  private val project: Project,
  private val productOut: Path?,
  private val commandRunner: LunchCommandRunner,
  private val devices: Devices,
) {

  /** The devices availability [deploy] waits on. */
  interface Devices {
    /** The online device with [serial], or null. */
    fun online(serial: String): IDevice?

    /** True once [device] reports it finished booting. */
    fun isBooted(device: IDevice): Boolean
  }

  /**
   * Finds devices through AndroidDebugBridge, falling back to [launchDevice] when the bridge does not
   * list the serial.
   */
  class AdbDevices(private val launchDevice: IDevice) : Devices {
    override fun online(serial: String): IDevice? {
      // The bridge's list is preferred; only an online device with a matching serial is accepted.
      AndroidDebugBridge.getBridge()?.devices?.firstOrNull { it.serialNumber == serial && it.isOnline }
        ?.let { return it }
      return launchDevice.takeIf { it.serialNumber == serial && it.isOnline }
    }

    // Booted once sys.boot_completed reads 1; a failing shell counts as not booted.
    override fun isBooted(device: IDevice): Boolean =
      runCatching { DeviceShell.of(device).run("getprop sys.boot_completed").trim() == "1" }.getOrDefault(false)
  }

  /**
   * Runs the optional track and the update, then suspends until the device is online and booted,
   * returning it. Throws ExecutionException if that takes longer than BOOT_TIMEOUT.
   */
  suspend fun deploy(
    module: String,
    apkDevicePath: String?,
    serial: String,
    console: ConsoleView,
    indicator: ProgressIndicator,
  ): IDevice {
    // Track is listed before update because adevice skips an untracked module that is not in the
    // product's installed files.
    val commands = buildList {
      // When the installed files are unknown, needsTracking is false and no track is added.
      if (productOut != null && AdeviceCommands.needsTracking(apkDevicePath, ProductInstalledFiles.of(productOut))) {
        ExecutionUtils.println(
          console,
          "'$module' is not in this product's images, so adevice skips it unless it is tracked. " +
            "Tracking it; adevice remembers this.",
        )
        notifyTracked(module)
        add(AdeviceCommands.trackCommand(module))
      }
      add(AdeviceCommands.updateCommand(serial, apkDevicePath) {
        // A partition counts as present when productOut has a directory of that name. Without
        // productOut, none do.
        productOut?.resolve(it)?.let { path -> Files.isDirectory(path) } == true
      })
    }
    indicator.text = "Deploying $module with adevice update"
    commandRunner.run(commands, console, indicator)
    // Readiness is awaited first so the library cache is cleared only after the flash has taken
    // effect.
    val device = awaitDeviceReady(serial, indicator)
    // The flash may have replaced the device's libraries, so drop the cached ones for this device.
    runCatching {
      // A failure here is swallowed, so it never fails a deploy that already succeeded.
      NativeBinaryArtifacts.invalidateDeviceLibraryCache(AdbLibService.getSession(project), serial)
    }
    return device
  }

  // Tells the user the module was added to adevice's tracked set.
  private fun notifyTracked(module: String) {
    // If the group is not registered, the notification is skipped silently.
    val group = NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_ID) ?: return
    group.createNotification(
      "Tracked '$module' with adevice",
      "'$module' is not in this product's images, so it was added to <code>adevice track</code>. " +
        "Run <code>adevice untrack $module</code> in a terminal to stop syncing it.",
      NotificationType.INFORMATION,
    ).notify(project)
  }

  private suspend fun awaitDeviceReady(serial: String, indicator: ProgressIndicator): IDevice {
    val deadline = System.currentTimeMillis() + BOOT_TIMEOUT.inWholeMilliseconds
    // Polling every 500 ms for 3 minutes gives about 360 checks.
    while (System.currentTimeMillis() < deadline) {
      indicator.checkCanceled()
      val device = devices.online(serial)
      if (device != null && devices.isBooted(device)) {
        return device
      }
      delay(BOOT_POLL)
    }
    throw ExecutionException("Timed out waiting for device '$serial' to come online after adevice update.")
  }

  private companion object {
    // How long to wait for the device to come back after adevice update, and how often to check.
    val BOOT_TIMEOUT = 3.minutes
    val BOOT_POLL = 500.milliseconds
    const val NOTIFICATION_GROUP_ID = "Asfp Info"
  }
}
