/*
 * Declares text measurement and font lookup; the companion delegates every call to one
 * TextMeasurerImpl, so callers can write TextMeasurer.measure directly.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import java.awt.Font
import java.awt.geom.Rectangle2D

/** Measures text in the timeline's font. */
interface TextMeasurer {
  fun measure(text: String, style: Int): Rectangle2D

  fun measure(text: String, style: Int, sizePx: Float): Rectangle2D

  fun getFont(style: Int, sizePx: Float): Font

  companion object : TextMeasurer by TextMeasurerImpl() {
    fun measure(text: String): Rectangle2D = measure(text, Font.PLAIN)
  }
}
