// Stand-in for the IDE's adtui rememberColor: a colour from the look and feel by key, else from the dark or light
// palette key, else the dark or light fallback colour.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.bridge.retrieveColorOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun rememberColor(key: String, darkKey: String, darkFallback: Color, lightKey: String, lightFallback: Color): Color {
  val dark = JewelTheme.isDark
  return remember(key, dark) {
    retrieveColorOrUnspecified(key).takeIf { it != Color.Unspecified }
      ?: retrieveColorOrUnspecified(if (dark) darkKey else lightKey).takeIf { it != Color.Unspecified }
      ?: if (dark) darkFallback else lightFallback
  }
}
