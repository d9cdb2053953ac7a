// Stand-in for the IDE's adtui computeLineHeightScaledForSize: a style's line height scaled to another font size.
package com.android.tools.adtui.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified

fun TextStyle.computeLineHeightScaledForSize(size: TextUnit): TextUnit =
  if (lineHeight.isSpecified && fontSize.isSpecified && size.isSpecified) lineHeight * (size.value / fontSize.value) else lineHeight
