// Stand-in for Jewel's Icon: an icon from its key (or a painter), sized 16 dp unless the modifier sizes it.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.PainterHint
import org.jetbrains.jewel.ui.painter.loadIconPainter

@Composable
fun Icon(
  key: IconKey,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  iconClass: Class<*>? = key.iconClass,
  colorFilter: ColorFilter? = null,
  hint: PainterHint? = null,
  tint: Color = Color.Unspecified,
) {
  val density = LocalDensity.current
  // The hint argument is never passed on, so it has no effect here, whereas Jewel's Icon hands it
  // to the painter it loads.
  val painter = remember(key, iconClass, density) { loadIconPainter(key.path(), iconClass ?: key.iconClass, density) }
  Icon(painter, contentDescription, modifier, tint, colorFilter)
}

@Composable
fun Icon(
  painter: Painter,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = Color.Unspecified,
  colorFilter: ColorFilter? = null,
) {
  val filter = colorFilter ?: if (tint != Color.Unspecified) ColorFilter.tint(tint) else null
  // Unless the caller's modifier sets a size, every painter is drawn at 16 dp here. Jewel's Icon
  // uses the painter's intrinsic size when it has one and falls back to 16 dp only otherwise.
  Image(painter, contentDescription, modifier.size(16.dp), colorFilter = filter)
}
