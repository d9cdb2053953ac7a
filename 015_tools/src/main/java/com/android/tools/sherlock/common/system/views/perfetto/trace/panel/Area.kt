package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** A rectangle of a panel, in the panel's coordinates: what needs repainting, or what is selected. */
data class Area(val x: Double, val y: Double, val width: Double, val height: Double) {
  val isEmpty: Boolean
    get() = width <= 0 || height <= 0

  /** The smallest area holding both this and [other]. */
  fun combine(other: Area): Area {
    if (other.isEmpty) return this
    if (isEmpty) return other
    val x1 = minOf(x, other.x)
    val y1 = minOf(y, other.y)
    return Area(x1, y1, maxOf(x + width, other.x + other.width) - x1, maxOf(y + height, other.y + other.height) - y1)
  }

  /** The part of this area inside the given rectangle, empty when they do not meet. */
  fun intersect(x: Double, y: Double, width: Double, height: Double): Area {
    val x1 = maxOf(this.x, x)
    val y1 = maxOf(this.y, y)
    val x2 = minOf(this.x + this.width, x + width)
    val y2 = minOf(this.y + this.height, y + height)
    return if (x2 <= x1 || y2 <= y1) EMPTY else Area(x1, y1, x2 - x1, y2 - y1)
  }

  fun translate(dx: Double, dy: Double): Area = if (this === FULL || isEmpty) this else Area(x + dx, y + dy, width, height)

  companion object {
    val EMPTY = Area(0.0, 0.0, 0.0, 0.0)

    /** Everything: the whole panel needs repainting. */
    val FULL = Area(-Double.MAX_VALUE / 4, -Double.MAX_VALUE / 4, Double.MAX_VALUE / 2, Double.MAX_VALUE / 2)
  }
}
