// Stand-in for Jewel's DefaultBannerStyle, BannerColors, BannerMetrics and DefaultBannerStyles: how a banner is drawn.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class DefaultBannerStyle(val colors: BannerColors, val metrics: BannerMetrics)

class BannerColors(val background: Color, val border: Color)

class BannerMetrics(val borderWidth: Dp)

class DefaultBannerStyles(
  val information: DefaultBannerStyle,
  val success: DefaultBannerStyle,
  val warning: DefaultBannerStyle,
  val error: DefaultBannerStyle,
)
