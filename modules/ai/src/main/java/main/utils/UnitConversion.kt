package main.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.GraphicsEnvironment

/** Conversions between Swing's pixels and Compose's units. */
object UnitConversion {
  /** [pixels] of the default screen as dp, by that screen's scale (1 where there is no screen). */
  fun toDpWithCurrentDisplayDensity(pixels: Int): Dp {
    val scale =
      if (GraphicsEnvironment.isHeadless()) 1.0
      else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX
    return (pixels / scale).toFloat().dp
  }
}
