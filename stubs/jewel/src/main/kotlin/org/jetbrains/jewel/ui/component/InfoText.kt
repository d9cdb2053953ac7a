// Stand-in for Jewel's InfoText: text in the theme's secondary (info) colour.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun InfoText(
  text: String,
  modifier: Modifier = Modifier,
  fontWeight: FontWeight? = null,
  textAlign: TextAlign = TextAlign.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = JewelTheme.defaultTextStyle,
) {
  Text(
    text, modifier, color = JewelTheme.globalColors.text.info, fontWeight = fontWeight, textAlign = textAlign,
    overflow = overflow, maxLines = maxLines, style = style,
  )
}
