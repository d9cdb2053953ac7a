// Stand-in for Jewel's small text helpers in ui.component: TextStyle.copyWithSize and TextUnit subtraction.
package org.jetbrains.jewel.ui.component

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified

/** This style at another font size, its line height scaled by the same factor. */
fun TextStyle.copyWithSize(fontSize: TextUnit, textAlign: TextAlign = this.textAlign): TextStyle {
  val lh = if (lineHeight.isSpecified && this.fontSize.isSpecified && fontSize.isSpecified)
    lineHeight * (fontSize.value / this.fontSize.value) else lineHeight
  return copy(fontSize = fontSize, lineHeight = lh, textAlign = textAlign)
}

/** The difference of two text sizes of the same unit. */
operator fun TextUnit.minus(other: TextUnit): TextUnit = TextUnit(value - other.value, type)
