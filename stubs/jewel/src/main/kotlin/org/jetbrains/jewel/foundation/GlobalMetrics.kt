// Stand-in for Jewel's GlobalMetrics: the theme's row height and focus outline width.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class GlobalMetrics(val outlineWidth: Dp, val rowHeight: Dp) {
  companion object {
    val default = GlobalMetrics(outlineWidth = 2.dp, rowHeight = 24.dp)
  }
}
