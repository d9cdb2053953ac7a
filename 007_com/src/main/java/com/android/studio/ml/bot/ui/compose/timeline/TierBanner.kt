/*
 * Draws a tier label whose text and background colors both follow JewelTheme.isDark, pairing white
 * text with the dark-theme background and black text with the light one, and tags it for lookup in
 * UI tests.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * Displays [text] as a small tier label on a rounded, theme-dependent background.
 */
@Composable
fun TierBanner(text: String, modifier: Modifier = Modifier) {
  // The color is read from the theme on each recomposition, so the label follows a switch between
  // light and dark themes.
  val textColor = if (JewelTheme.isDark) Color.White else Color.Black
  // The first color applies in the dark theme and the second in the light theme, matching
  // textColor above.
  val backgroundColor = if (JewelTheme.isDark) Color(0xFF455399) else Color(0xFFDCE2FF)

  // The caller's modifier comes first, so its padding lies outside the colored shape, while
  // background comes before padding, so the shape also covers the 6dp and 2dp padding.
  Text(
    text = text,
    modifier = modifier
      .background(backgroundColor, RoundedCornerShape(CornerSize(4.dp)))
      .padding(horizontal = 6.dp, vertical = 2.dp)
      .testTag("chat.timeline.content.tierBanner"),
    color = textColor,
    fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold
  )
}
