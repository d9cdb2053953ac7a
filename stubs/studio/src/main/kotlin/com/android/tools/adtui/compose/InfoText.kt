// Stand-in for the IDE's adtui InfoText: text in the secondary (info) colour.
package com.android.tools.adtui.compose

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
) = org.jetbrains.jewel.ui.component.InfoText(text, modifier, fontWeight, textAlign, overflow, maxLines, style)
