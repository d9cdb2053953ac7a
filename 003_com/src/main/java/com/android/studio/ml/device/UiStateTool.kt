/*
 * Captures a screenshot and a UI hierarchy dump from one running device and returns both to the
 * agent as a single tool response. The handler picks the device through currentRunningDevices and
 * withExactlyOneDevice and reads its serial number. It then builds a
 * ShellCommandScreenshotProvider, captures the image, dumps the UI over the shell, and draws the
 * dump's nafRegions onto the image with applyScreenshotOverlay before encoding it. The provider is
 * disposed in a finally block whatever the outcome. DESC is the instruction text attached through
 * ToolDescription, explaining the XML attributes, their assumed defaults and how the XML
 * coordinates relate to the screenshot.
 */
package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.android.tools.idea.ui.uidump.Region
import com.android.tools.idea.ui.uidump.ShellCommandUiDumpProvider
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.image.BufferedImage

@ToolDescription(description = DESC, summary = "Provides the UI hierarchy of what is currently shown on " +
                                              "the screen in the connected device", examples = [])
/**
 * A stateless singleton; each createHandler call builds a fresh handler that captures the given
 * context and args.
 */
object UiStateTool : Tool<UiStateArgs> {
  override val name = UI_STATE_NAME
  override val icon = AndroidToolIcon.DEVICE

  override fun getRunningDisplayText(args: UiStateArgs) = args.displayText

  override fun getCompletedDisplayText(args: UiStateArgs) = args.displayTextPastTense

  override fun createHandler(context: ToolContext, args: UiStateArgs): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        val devices = currentRunningDevices(context.project)
        // Device selection is left to withExactlyOneDevice; the lambda receives the chosen handle
        // and runs the private overload below.
        return withExactlyOneDevice(devices) { handle(it) }
      }

      private suspend fun handle(device: DeviceHandle): Response {
        // If the handle no longer has a connected device, an error response is returned before any
        // provider exists, so there is nothing to dispose on this path.
        val serialNumber = device.state.connectedDevice?.serialNumber
                           ?: return Response.error("Device disconnected unexpectedly",
                                                    Response.ToolExecutionStatus.ERROR_OCCURRED)

        val project = context.project
        // Only the primary display is captured, and a missing device type falls back to HANDHELD.
        val screenshotProvider = ShellCommandScreenshotProvider(project,
                                                                serialNumber,
                                                                device.state.properties.deviceType ?: DeviceType.HANDHELD,
                                                                device.state.properties.title,
                                                                SdkConstants.PRIMARY_DISPLAY_ID,
                                                                null)

        try {
          val newImage = screenshotProvider.captureScreenshot().image
          val uiState = ShellCommandUiDumpProvider().uiDump(project, serialNumber)
          // The overlay draws into the captured image in place, so the blob encoded below already
          // carries the region boxes and labels.
          applyScreenshotOverlay(newImage, uiState.nafRegions)

          // The error check comes after both captures, so a dump error is reported even though a
          // screenshot was taken.
          return if (uiState.hasError())
            Response.error(uiState.error, Response.ToolExecutionStatus.ERROR_OCCURRED)
          else
            Response.success(uiState.xml, newImage.toBlob())
        } finally {
          // Running the disposal in finally releases the provider even when capture or dump
          // throws.
          Disposer.dispose(screenshotProvider)
        }
      }
    }
  }
}

const val UI_STATE_NAME: String = "ui_state"

const val DESC: String = "  \n" +
                         "\n" +
                         "Use this tool to inspect what is currently displayed on the device. This provide two\n" +
                         "pieces of information\n" +
                         "    \n" +
                         "1. The UI hierarchy in an XML format\n" +
                         "2. A screenshot of the screen in PNG format.\n" +
                         "     \n" +
                         "Use the XML hierarchy to determine some of the UI elements of the app. For information that cannot be\n" +
                         "inferred from the XML, you should make use of the PNG screenshot. Keep in mind that the\n" +
                         "XML file provide bounding box in absolute screen coordinates on the device where certain image\n" +
                         "recognition models uses a 0 to 1000 normalized coordinates. Since you know the screen size\n" +
                         "and screen coordinates of each node, you can estimate the screen coordinates of items shown\n" +
                         "on the screen based on your normalized coordinates from image understanding.\n" +
                         "\n" +
                         "Some of the important attributes include:\n" +
                         "* \"text\": The text shown in the UI.\n" +
                         "* \"clickable\": Whether this element can be interacted with by tapping on the device screen\n" +
                         "* \"scrollable\": Whether this element can be scrolled\n" +
                         "* \"bounds\": The bounding box of the element's top left and bottom right. This can be\n" +
                         "used to interact with the element, such as clicking with an \"adb shell input tab\" command.\n" +
                         "\n" +
                         "For all the attributes listed below, if you don't see it in the input, assume it is the value provided below.\n" +
                         " checkable=\"false\"\n" +
                         " checked=\"false\"\n" +
                         " clickable=\"false\"\n" +
                         " content-desc=\"\"\n" +
                         " enabled=\"true\"\n" +
                         " focusable=\"false\"\n" +
                         " focused=\"false\"\n" +
                         " long-clickable=\"false\"\n" +
                         " password=\"false\"\n" +
                         " resource-id=\"\"\n" +
                         " scrollable=\"false\"\n" +
                         " selected=\"false\"\n" +
                         " text=\"\"\n" +
                         " hint=\"\"\n" +
                         " index=\"0\"\n"

/**
 * Outlines each region in black and, when its name fits, draws it as white text on a black box
 * tucked into the region's bottom-right corner; the drawing changes the passed image itself.
 */
fun applyScreenshotOverlay(image: BufferedImage, regions: Collection<Region>) {
  val graphics = image.createGraphics()
  // The 10-point font sets the metrics used by the fit test and label layout below; a smaller font
  // lets labels fit in more boxes.
  graphics.setFont(graphics.getFont().deriveFont(10f))

  for (region in regions) {
    val width = region.x1 - region.x0
    val height = region.y1 - region.y0
    val graphic = region.name

    // Draw the outer rectangle
    graphics.setColor(Color.BLACK)
    // With width = x1 - x0, drawRect covers x0 through x1, so the outline sits on the region's
    // corners.
    graphics.drawRect(region.x0, region.y0, width, height)

    // Draw the label
    val labelWidth = graphics.getFontMetrics().stringWidth(graphic)

    // Only label the box if the label fits inside it
    if (width > labelWidth && height > graphics.getFontMetrics().height) {
      // Labels are drawn only if the region is strictly wider than the text and strictly taller
      // than one font line; otherwise only the outline shows.
      val padding = 2

      // Draw the label background
      val labelX = region.x1 - labelWidth - padding
      val labelY = region.y1 - padding - graphics.getFontMetrics().descent
      val labelHeight = graphics.getFontMetrics().ascent + graphics.getFontMetrics().descent

      // Example: labelWidth 30, ascent 8, descent 2, x1 200, y1 100 gives labelX 168 and baseline
      // labelY 96, so the background spans left 166, top 86, size 34 by 14, ending flush at the
      // corner (200, 100).
      val innerRectLeft = labelX - padding
      val innerRectTop = labelY - graphics.getFontMetrics().ascent - padding
      val innerRectWidth = labelWidth + 2 * padding
      val innerRectHeight = labelHeight + 2 * padding
      graphics.setColor(Color.BLACK)
      graphics.fillRect(innerRectLeft, innerRectTop, innerRectWidth, innerRectHeight)

      graphics.setColor(Color.WHITE)
      graphics.drawString(graphic, labelX, labelY)
    }
  }
  // Disposing the Graphics2D frees its resources while the pixels already drawn stay in the image.
  graphics.dispose()
}
