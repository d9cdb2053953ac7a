// Stand-in for the IDE's JourneyScreenshot: a journey step's screenshot (an image file), drawn to fit.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import javax.imageio.ImageIO

@Composable
fun JourneyScreenshot(modifier: Modifier = Modifier, path: String) {
  val image = remember(path) { runCatching { ImageIO.read(File(path))?.toComposeImageBitmap() }.getOrNull() } ?: return
  Image(image, contentDescription = File(path).name, modifier = modifier)
}
