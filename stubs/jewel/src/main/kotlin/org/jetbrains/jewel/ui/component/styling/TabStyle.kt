// Stand-in for Jewel's TabStyle: the tab strip's colours.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

class TabStyle(val background: Color, val backgroundSelected: Color, val content: Color, val underline: Color)
