package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Color
import java.awt.image.BufferedImage

/** The user's avatar in the timeline: no one signs in here, so a plain blue disc. */
val userAvatarPlaceholder: ImageBitmap by lazy {
  val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)
  val graphics = image.createGraphics()
  graphics.color = Color(0x3574F0)
  graphics.fillOval(0, 0, 32, 32)
  graphics.dispose()
  image.toComposeImageBitmap()
}
