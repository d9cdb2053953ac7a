/*
 * Encodes AWT images as PNG bytes and can wrap those bytes in a Blob typed as PNG.
 */
@file:JvmName("UtilsKt")

package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.MimeType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

fun BufferedImage.getImageBytes(): ByteArray {
  // 8192 is only the starting buffer size, and the stream grows for larger images.
  val out = ByteArrayOutputStream(8192)
  ImageIO.write(this, "png", out)
  return out.toByteArray()
}

fun BufferedImage.toBlob() = Blob(getImageBytes(), MimeType.PNG)
