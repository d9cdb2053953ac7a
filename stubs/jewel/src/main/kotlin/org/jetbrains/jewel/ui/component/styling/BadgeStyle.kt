// Stand-in for Jewel's BadgeStyle: a badge's colours.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

class BadgeStyle(val background: Color, val content: Color)

class BadgeStyles(val purpleSecondary: BadgeStyle)
