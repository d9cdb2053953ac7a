/*
 * Holds a width and height as doubles, with a zero constant and conversion from a Rectangle2D's
 * dimensions.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import java.awt.geom.Rectangle2D

data class Size(
    val width: Double,
    val height: Double
) {
  /**
   * Either dimension exactly 0.0 makes it empty, so Size(5.0, 0.0) counts as empty, but negative
   * sizes do not.
   */
  val isEmpty: Boolean
    get() = width == 0.0 || height == 0.0

  companion object {
    val ZERO = Size(0.0, 0.0)

    fun Rectangle2D.toSize(): Size {
      return Size(
        width = width,
        height = height
      )
    }
  }
}
