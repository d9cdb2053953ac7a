// Stand-in for the Android tools' com.android.io.Images: reads image files.
package com.android.io

import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

object Images {
  /** The image in [path]; throws IOException when it is not an image that Java can read. */
  @JvmStatic
  fun readImage(path: Path): BufferedImage =
    Files.newInputStream(path).use { ImageIO.read(it) } ?: throw IOException("Not a readable image: $path")
}
