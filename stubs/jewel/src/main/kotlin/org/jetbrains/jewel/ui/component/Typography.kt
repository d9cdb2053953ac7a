// Stand-in for Jewel's Typography object (org.jetbrains.jewel.ui.component): the theme's text styles as
// composable functions.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit

object Typography : org.jetbrains.jewel.ui.Typography() {
  @Composable fun labelTextStyle(): TextStyle = labelTextStyle
  @Composable fun labelTextSize(): TextUnit = labelTextSize
  @Composable fun h1TextStyle(): TextStyle = h1TextStyle
  @Composable fun h2TextStyle(): TextStyle = h2TextStyle
  @Composable fun h3TextStyle(): TextStyle = h3TextStyle
}
