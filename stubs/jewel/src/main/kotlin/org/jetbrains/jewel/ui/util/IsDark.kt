// Stand-in for Jewel's Color.isDark(): whether a colour is dark by its luminance.
package org.jetbrains.jewel.ui.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

fun Color.isDark(): Boolean = luminance() < 0.5f
