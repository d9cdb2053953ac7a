package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.studiobot.FileChange
import java.awt.image.BufferedImage
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** An icon whose kind the chat knows how to draw: so far a [KeyedIcon]. */
interface KnownIcon {
  companion object {
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "svg")

    /** The icon of a changed file's kind (003 PlanStepChunk's affected files): an image's or a text file's. */
    @Suppress("UNUSED_PARAMETER")
    fun forFile(file: FileChange, projectProvider: ProjectProvider): KnownIcon =
      KeyedIcon(if (file.file.extension?.lowercase() in IMAGE_EXTENSIONS) AllIconsKeys.FileTypes.Image else AllIconsKeys.FileTypes.Text)
  }
}

@Composable
fun KnownIcon(icon: KnownIcon, modifier: Modifier = Modifier) {
  when (icon) {
    is KeyedIcon -> Icon(key = icon.key, contentDescription = null, modifier = modifier)
  }
}

/** A Swing icon (a file's icon), painted once into an image. */
@Composable
fun KnownIcon(icon: javax.swing.Icon, modifier: Modifier = Modifier) {
  val bitmap = remember(icon) {
    val image = BufferedImage(icon.iconWidth.coerceAtLeast(1), icon.iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    try { icon.paintIcon(null, graphics, 0, 0) } finally { graphics.dispose() }
    image.toComposeImageBitmap()
  }
  Image(bitmap, contentDescription = null, modifier = modifier.size(16.dp))
}
