// Stand-in for Jewel's LocalTextStyle: the text style that Text uses when it is given none.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

val LocalTextStyle = compositionLocalOf { TextStyle(fontSize = 13.sp, lineHeight = 16.sp) }
