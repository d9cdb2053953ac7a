// Stand-in for Jewel's resource painter provider (org.jetbrains.jewel.ui.painter): paints an icon from its
// resource (SVG or bitmap) through the key's class loader; an icon whose file does not ship is painted as a
// plain placeholder disc, its colour taken from the icon's name.
package org.jetbrains.jewel.ui.painter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import org.jetbrains.jewel.ui.icon.IconKey

class ResourcePainterProvider(private val path: String, private val iconClass: Class<*>) {
  @Composable
  fun getPainter(vararg hints: PainterHint): State<Painter> {
    val density = LocalDensity.current
    return remember(path, iconClass, density) { mutableStateOf(loadIconPainter(path, iconClass, density)) }
  }
}

@Composable
fun rememberResourcePainterProvider(iconKey: IconKey): ResourcePainterProvider =
  remember(iconKey) { ResourcePainterProvider(iconKey.path(), iconKey.iconClass) }

@Composable
fun rememberResourcePainterProvider(path: String, iconClass: Class<*>): ResourcePainterProvider =
  remember(path, iconClass) { ResourcePainterProvider(path, iconClass) }

/** The icon's painter: its resource if it ships, else a placeholder. */
fun loadIconPainter(path: String, iconClass: Class<*>, density: Density): Painter {
  val stream = iconClass.getResourceAsStream(if (path.startsWith("/")) path else "/$path")
    ?: iconClass.classLoader?.getResourceAsStream(path.removePrefix("/"))
  if (stream != null) {
    try {
      stream.use { return if (path.endsWith(".svg")) loadSvgPainter(it, density) else BitmapPainter(loadImageBitmap(it)) }
    } catch (_: Exception) {
      // An unreadable file is shown as the placeholder below.
    }
  }
  return PlaceholderIconPainter(path)
}

/** A 16x16 disc whose hue comes from the icon's file name, so that different icons look different. */
class PlaceholderIconPainter(name: String) : Painter() {
  private val color = Color.hsv((name.substringAfterLast('/').hashCode().mod(360)).toFloat(), 0.55f, 0.8f)
  private var filter: ColorFilter? = null
  override val intrinsicSize: Size get() = Size(16f, 16f)
  override fun applyColorFilter(colorFilter: ColorFilter?): Boolean { filter = colorFilter; return true }
  override fun DrawScope.onDraw() {
    drawCircle(color, radius = size.minDimension * 0.4f, colorFilter = filter)
  }
}
