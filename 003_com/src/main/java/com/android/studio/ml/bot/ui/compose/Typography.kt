package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.android.tools.adtui.compose.computeLineHeightScaledForSize
import org.jetbrains.jewel.ui.Typography

/**
 * Header style based on the label text style, with a medium font weight and a line height scaled
 * for [size].
 *
 * @param size is a custom font size.
 */
@Composable
fun Typography.customHeader(size: TextUnit): TextStyle {
  // Other label attributes carry over; line height is recomputed for size, while letter spacing
  // stays at -1sp for every size.
  return labelTextStyle.copy(
    fontSize = size,
    fontWeight = FontWeight.Medium,
    letterSpacing = (-1).sp,
    lineHeight = labelTextStyle.computeLineHeightScaledForSize(size),
  )
}
