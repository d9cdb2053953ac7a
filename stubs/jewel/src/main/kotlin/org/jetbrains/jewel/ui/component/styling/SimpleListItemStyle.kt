// Stand-in for Jewel's SimpleListItemStyle: a simple list item's colours, selected or not.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

class SimpleListItemStyle(val colors: SimpleListItemColors)

class SimpleListItemColors(
  val background: Color,
  val backgroundSelectedActive: Color,
  val content: Color,
  val contentSelectedActive: Color,
)
