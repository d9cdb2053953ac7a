/*
 * Takes a screenshot of the project's single running device and keeps it so the user can open it
 * later. handle() collects the running devices and passes the chosen device to handle(device).
 * That method reads the device's ADB serial, captures the screen through a shell-command provider,
 * stores the image as a Blob in _blob and returns it in the response. onViewImage reads that
 * stored Blob, so it has something to open only after a successful capture.
 */
package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import kotlinx.coroutines.flow.MutableStateFlow

internal class Handler(val context: ToolContext) : ScreenshotToolHandler {

  /**
   * Holds the latest screenshot. It stays null until handle(device) succeeds, and each later
   * capture replaces it.
   */
  private val _blob = MutableStateFlow<Blob?>(null)

  override val onViewImage: (toolCallId: String) -> Unit =
    { toolCallId: String ->
      val blob = _blob.value
      blob?.let {
        val imageBytes = it.data
        // An empty byte array is skipped, so no file is opened for an image without data.
        if (imageBytes.isNotEmpty()) {
          openFile(
            imageBytes,
            toolCallId,
            context.project,
          )
        }
      }
      Unit
    }

  override suspend fun handle(): Response {
    val project = context.project
    val devices = currentRunningDevices(project)
    return devices.withExactlyOneDevice { device -> handle(device = device) }
  }

  suspend fun handle(device: DeviceHandle): Response {
    // A null serial means the handle has no connected device, and the method falls through to the
    // error response.
    val serialId = device.state.connectedDevice?.serialNumber
    if (serialId != null) {
      val project = context.project
      // Devices whose properties report no type are captured as HANDHELD.
      val deviceType: DeviceType = device.state.properties.deviceType ?: DeviceType.HANDHELD
      val screenshotProvider =
        ShellCommandScreenshotProvider(
          project,
          serialId,
          deviceType,
          device.state.properties.title,
          SdkConstants.PRIMARY_DISPLAY_ID,
          null,
        )
      val screenshot = screenshotProvider.captureScreenshot()
      val blob = screenshot.image.toBlob()
      _blob.value = blob
      return Response.success(
        "Screenshot of ${device.state.properties.title}",
        blob,
      )
    }
    return Response.error("Device disconnected unexpectedly", Response.ToolExecutionStatus.ERROR_OCCURRED)
  }
}
