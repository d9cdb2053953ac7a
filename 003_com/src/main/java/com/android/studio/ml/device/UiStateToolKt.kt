@file:JvmName("UiStateToolKt")

package com.android.studio.ml.device

import com.android.tools.idea.ui.uidump.Region
import java.awt.Color
import java.awt.image.BufferedImage

const val UI_STATE_NAME: String = "ui_state"

/**
 * Model-facing text for UiStateTool. The default list tells the reader what an attribute left out
 * of the dump means.
 */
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
 * Draws each region's outline and name onto the given image, changing it in place; an empty
 * collection leaves the pixels unchanged.
 */
fun applyScreenshotOverlay(image: BufferedImage, regions: Collection<Region>) {
  val graphics = image.createGraphics()
  // A 10pt font keeps labels small, so more boxes pass the fit check below.
  graphics.setFont(graphics.getFont().deriveFont(10f))

  for (region in regions) {
    // Size comes from the two corners, e.g. (10,20)-(110,70) gives 100x50.
    val width = region.x1 - region.x0
    val height = region.y1 - region.y0
    val graphic = region.name

    // Draw the outer rectangle
    graphics.setColor(Color.BLACK)
    graphics.drawRect(region.x0, region.y0, width, height)

    // Draw the label
    val labelWidth = graphics.getFontMetrics().stringWidth(graphic)

    // Only label the box if the label fits inside it
    if (width > labelWidth && height > graphics.getFontMetrics().height) {
      val padding = 2

      // Draw the label background
      val labelX = region.x1 - labelWidth - padding
      // This is the text baseline, raised by descent plus padding so descenders stay inside the
      // region.
      val labelY = region.y1 - padding - graphics.getFontMetrics().descent
      val labelHeight = graphics.getFontMetrics().ascent + graphics.getFontMetrics().descent

      // The background pads the text on all sides. Its right edge works out to x1 and its bottom
      // edge to y1, so it sits flush in the region's bottom-right corner.
      val innerRectLeft = labelX - padding
      val innerRectTop = labelY - graphics.getFontMetrics().ascent - padding
      val innerRectWidth = labelWidth + 2 * padding
      val innerRectHeight = labelHeight + 2 * padding
      graphics.setColor(Color.BLACK)
      graphics.fillRect(innerRectLeft, innerRectTop, innerRectWidth, innerRectHeight)

      // White text on the black fill stays readable over any screenshot colours.
      graphics.setColor(Color.WHITE)
      graphics.drawString(graphic, labelX, labelY)
    }
  }
  // Frees only the drawing context; the strokes stay in the image.
  graphics.dispose()
}
