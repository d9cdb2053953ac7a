package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.android.tools.idea.ui.uidump.ShellCommandUiDumpProvider
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.util.Disposer

@ToolDescription(description = DESC, summary = "Provides the UI hierarchy of what is currently shown on " +
                                              "the screen in the connected device", examples = [])
object UiStateTool : Tool<UiStateArgs> {
  override val name = UI_STATE_NAME
  override val icon = AndroidToolIcon.DEVICE

  override fun getRunningDisplayText(args: UiStateArgs) = args.displayText

  override fun getCompletedDisplayText(args: UiStateArgs) = args.displayTextPastTense

  override fun createHandler(context: ToolContext, args: UiStateArgs): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        val devices = currentRunningDevices(context.project)
        return withExactlyOneDevice(devices) { handle(it) }
      }

      private suspend fun handle(device: DeviceHandle): Response {
        // A device can drop off after it was picked, which leaves no serial; that case becomes an
        // error response rather than an exception.
        val serialNumber = device.state.connectedDevice?.serialNumber
                           ?: return Response.error("Device disconnected unexpectedly",
                                                    Response.ToolExecutionStatus.ERROR_OCCURRED)

        val project = context.project
        // A device that reports no type is captured as a handheld.
        val screenshotProvider = ShellCommandScreenshotProvider(project,
                                                                serialNumber,
                                                                device.state.properties.deviceType ?: DeviceType.HANDHELD,
                                                                device.state.properties.title,
                                                                SdkConstants.PRIMARY_DISPLAY_ID,
                                                                null)

        try {
          val newImage = screenshotProvider.captureScreenshot().image
          val uiState = ShellCommandUiDumpProvider().uiDump(project, serialNumber)
          // The overlay is drawn into the captured image in place, so it has to happen before
          // toBlob encodes that image.
          applyScreenshotOverlay(newImage, uiState.nafRegions)

          // On a dump error, only the error text is returned and the screenshot is dropped.
          return if (uiState.hasError())
            Response.error(uiState.error, Response.ToolExecutionStatus.ERROR_OCCURRED)
          else
            Response.success(uiState.xml, newImage.toBlob())
        } finally {
          // Runs whether capture or dump returns or throws, so the provider is always disposed.
          Disposer.dispose(screenshotProvider)
        }
      }
    }
  }
}
