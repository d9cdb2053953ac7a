package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.constants.Theme
import java.awt.Cursor
import kotlin.math.abs

/**
 * The flags (bookmarks) set on the time axis: a click on the timeline's flag strip adds one at that time, or
 * removes the one under the cursor. Flags are drawn in the strip and as lines over the tracks. [contentOffset] is
 * the x where the time axis starts; without [allowBookmarks] no flags are added.
 */
class FlagHandler(
  private val state: PerfettoTraceState,
  private val contentOffset: Double,
  private val allowBookmarks: Boolean = true,
) {
  interface Listener {
    fun onFlagStateChanged()
  }

  private val listeners = mutableListOf<Listener>()

  /** The flags by time in nanoseconds (the value: shown). */
  var flags: Map<Long, Boolean> = emptyMap()
    set(value) {
      field = value.toSortedMap()
      listeners.forEach(Listener::onFlagStateChanged)
    }

  @JvmName("putFlags")
  fun setFlags(flags: Map<Long, Boolean>) {
    this.flags = flags
  }

  /** Removes the flag at [timeNs], if there is one. */
  fun removeFlag(timeNs: Long) {
    if (timeNs in flags) flags = flags - timeNs
  }

  fun addListener(listener: Listener) {
    listeners += listener
  }

  /** The hover over the flag strip at [x]: a click there toggles the flag at that time. */
  fun flagHover(x: Double, height: Double): Panel.Hover {
    if (!allowBookmarks) return Panel.Hover.NONE
    val existing = flags.keys.firstOrNull { abs(xOf(it) - x) <= NEAR_PX }
    return object : Panel.Hover {
      override val redraw: Area = Area(0.0, height - STRIP_HEIGHT, Double.MAX_VALUE, STRIP_HEIGHT)
      override val isOverlay: Boolean = false
      override val cursor: Cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(): Boolean {
        flags = if (existing != null) flags - existing else flags + (state.pxToTime(x - contentOffset) to true)
        return true
      }
    }
  }

  /** Draws the flag markers in the strip at the bottom of a timeline [height] high. */
  fun renderFlags(ctx: RenderContext, height: Double) {
    for (time in flags.keys) {
      val x = xOf(time)
      if (x < contentOffset) continue
      ctx.drawLine(x, height - STRIP_HEIGHT, x, height, FLAG_COLOR)
      ctx.fillPolygon(doubleArrayOf(x, x + 8, x), doubleArrayOf(height - STRIP_HEIGHT, height - STRIP_HEIGHT + 5, height - STRIP_HEIGHT + 10), FLAG_COLOR)
    }
  }

  /** Draws each flag as a line over a panel [height] high. */
  fun renderFlagLines(ctx: RenderContext, height: Double) {
    for (time in flags.keys) {
      val x = xOf(time)
      if (x >= contentOffset) ctx.drawLine(x, 0.0, x, height, FLAG_COLOR)
    }
  }

  private fun xOf(timeNs: Long) = contentOffset + state.timeToPx(timeNs)

  private companion object {
    const val STRIP_HEIGHT = 24.0
    const val NEAR_PX = 5.0
    val FLAG_COLOR = Theme.Color.CURSOR_INDICATION_CIRCLE
  }
}
