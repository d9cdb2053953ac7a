// Stand-in for Jewel's PopupContainerStyle: a popup's colours and metrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class PopupContainerStyle(val colors: PopupContainerColors, val metrics: PopupContainerMetrics)

class PopupContainerColors(val background: Color, val border: Color, val shadow: Color)

class PopupContainerMetrics(val cornerSize: Dp, val borderWidth: Dp, val shadowSize: Dp)
