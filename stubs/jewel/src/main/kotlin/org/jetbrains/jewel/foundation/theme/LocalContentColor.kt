// Stand-in for Jewel's LocalContentColor: the colour content draws in (Unspecified: the theme's text colour).
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalContentColor = compositionLocalOf { Color.Unspecified }
