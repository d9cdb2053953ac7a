// Stand-in for the IDE's adtui StudioTheme: lays out content in the IDE's Compose theme (the Jewel stand-in's, with
// its text style and content colour in force).
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

@Composable
fun StudioTheme(content: @Composable () -> Unit) {
  val color = JewelTheme.globalColors.text.normal
  CompositionLocalProvider(
    LocalContentColor provides color,
    LocalTextStyle provides LocalTextStyle.current.copy(color = color),
    content = content,
  )
}
