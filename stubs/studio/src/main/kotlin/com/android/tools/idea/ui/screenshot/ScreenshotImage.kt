// Stand-in for the IDE's ScreenshotImage: a device screenshot.
package com.android.tools.idea.ui.screenshot

import java.awt.image.BufferedImage

class ScreenshotImage(val image: BufferedImage, val displayId: Int)
