package com.android.tools.sherlock.common.system.perfetto.query

import java.awt.image.BufferedImage

/** A frame's screenshot, turned upright when [isLandscape] (wider than tall) and scaled for drawing. */
data class ScreenshotData(val image: BufferedImage, val isLandscape: Boolean)
