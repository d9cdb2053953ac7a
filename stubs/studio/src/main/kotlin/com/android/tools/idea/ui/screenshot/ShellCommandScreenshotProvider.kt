// Stand-in for the IDE's ShellCommandScreenshotProvider: takes a device's screenshot with `screencap -p` over adb.
package com.android.tools.idea.ui.screenshot

import com.android.adblib.AdbDeviceServices
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.android.sdklib.deviceprovisioner.DeviceType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO

class ShellCommandScreenshotProvider(
  private val project: Project,
  private val serialNumber: String,
  private val deviceType: DeviceType,
  private val deviceName: String,
  private val displayId: Int,
  private val displayInfo: String?,
) : Disposable {
  /** The display's image; the PNG is sent base64-encoded, since this adb stand-in's shell output is text. */
  suspend fun captureScreenshot(): ScreenshotImage {
    val output = AdbDeviceServices().shellAsText(DeviceSelector.fromSerialNumber(serialNumber), "screencap -p -d $displayId | base64")
    if (output.exitCode != 0) throw IOException("Screenshot of $deviceName failed: ${output.stderr.trim()}")
    val bytes = Base64.getMimeDecoder().decode(output.stdout.trim())
    val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IOException("Screenshot of $deviceName is not an image")
    return ScreenshotImage(image, displayId)
  }

  override fun dispose() {}
}
