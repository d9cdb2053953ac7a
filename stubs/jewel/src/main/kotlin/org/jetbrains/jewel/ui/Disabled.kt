// Stand-in for Jewel's ColorFilter.disabled(): greys out and fades what it filters.
package org.jetbrains.jewel.ui

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix

fun ColorFilter.Companion.disabled(): ColorFilter =
  colorMatrix(ColorMatrix().apply { setToSaturation(0f); this[3, 3] = 0.5f })
