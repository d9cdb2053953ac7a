// Stand-in for Jewel's Size painter hint: the icon's size in pixels.
package org.jetbrains.jewel.ui.painter.hints

import org.jetbrains.jewel.ui.painter.PainterHint

class Size(val width: Int, val height: Int = width) : PainterHint
