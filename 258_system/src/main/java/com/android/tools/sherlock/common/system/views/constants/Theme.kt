package com.android.tools.sherlock.common.system.views.constants

import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.thermal.ThermalTrackBuilder
import com.android.tools.sherlock.common.system.services.ThemeIconLoaderService
import com.google.common.collect.Multimap
import kotlin.math.abs

/**
 * The trace viewer's look: its colours and its icons, loaded from `/icons/` by
 * [ThemeIconLoaderService].
 */
object Theme {
  enum class Icon(val iconPath: String) {
    AI_ACTION("ai_action.png"),
    ARROW_DOWN("arrow_down.png"),
    ARROW_RIGHT("arrow_right.png"),
    HIERARCHY("hierarchy.png"),
    UNFOLD_LESS("unfold_less.png"),
    UNFOLD_MORE("unfold_more.png"),
    PIN("pin.png"),
    PINNED("pinned.png");

    fun get(): javax.swing.Icon = ThemeIconLoaderService.getInstance().getIcon(iconPath)
  }

  /** The colours of the timeline's parts. */
  object Color {
    val BACKGROUND = java.awt.Color(0xFFFFFF)
    val EXPANDED_TRACK_BACKGROUND = java.awt.Color(0xF2F4F7)
    val PANEL_BORDER = java.awt.Color(0xD5D9E0)
    val SPLIT_PANE_DIVIDER = java.awt.Color(0xC4C9D1)
    val TEXT_MAIN = java.awt.Color(0x1F2329)
    val TEXT_ALT = java.awt.Color(0x6B7280)
    val TEXT_TRACK_EVENT = java.awt.Color(0x1F2329)
    val TOOLTIP_BACKGROUND = java.awt.Color(0xFFFBE6)
    val SELECTION_BACKGROUND = java.awt.Color(60, 120, 220, 60)
    val MAIN_TRACK_SELECTION = java.awt.Color(0x1F5FBF)
    val MAIN_TRACK_COUNTER_FILL = java.awt.Color(0x4F8FD8)
    val COUNTER_HOVER_FILL = java.awt.Color(0x2D6AB8)
    val CURSOR_INDICATION_CIRCLE = java.awt.Color(0xD93025)
    val TIME_HIGHLIGHT_BORDER = java.awt.Color(0x1F5FBF)
    val TIME_HIGHLIGHT_EMPHASIZE = java.awt.Color(31, 95, 191, 40)

    private val INDENT_COLORS = listOf(java.awt.Color(0xEEF1F5), java.awt.Color(0xE3E7ED))

    /** The bands behind nested tracks alternate between two shades. */
    fun getAlternatingIndentColor(step: Int): java.awt.Color = INDENT_COLORS[step % INDENT_COLORS.size]

    /** Dark text on light slices and light text on dark ones. */
    fun getTrackEventTextColor(background: java.awt.Color): java.awt.Color =
      if (luminance(background) > 0.55) java.awt.Color(0x111111) else java.awt.Color(0xFAFAFA)

    /** Like [getTrackEventTextColor], a little softer, for second lines. */
    fun getTrackEventSubTextColor(background: java.awt.Color): java.awt.Color =
      if (luminance(background) > 0.55) java.awt.Color(0x3A3A3A) else java.awt.Color(0xDDDDDD)

    private fun luminance(c: java.awt.Color): Double = (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) / 255
  }

  /** The hues slices are coloured with, picked by name. */
  private val SLICE_HUES = floatArrayOf(0.0f, 0.08f, 0.14f, 0.3f, 0.45f, 0.55f, 0.62f, 0.72f, 0.82f, 0.92f)

  private fun hueColor(key: Int, saturation: Float = 0.55f, brightness: Float = 0.85f): java.awt.Color =
    java.awt.Color.getHSBColor(SLICE_HUES[abs(key % SLICE_HUES.size)], saturation, brightness)

  object Thread {
    /** Slices of one name always get the same colour. */
    fun getSliceColor(title: String): java.awt.Color = hueColor(title.hashCode())

    /**
     * Threads are coloured by process (by [pid]), so the threads of one process share a hue. When
     * threads are selected, the others are greyed.
     */
    fun getSliceColorForThread(thread: ThreadInfo, pid: Long?, selectedThreads: Multimap<Long, Long>): java.awt.Color {
      val color = hueColor((pid ?: thread.tid).hashCode(), brightness = if (thread.role == com.android.tools.sherlock.common.system.perfetto.models.ThreadRole.MAIN) 0.75f else 0.85f)
      return if (selectedThreads.isEmpty || selectedThreads.containsEntry(thread.upid, thread.utid)) color
      else java.awt.Color(0xC8C8C8)
    }
  }

  object Cpu {
    fun getColorForCpu(index: Int): java.awt.Color = hueColor(index, saturation = 0.5f, brightness = 0.8f)
  }

  object Frame {
    /** A frame's events share the frame's colour; with frames selected, the others are paler. */
    fun getSliceColorForFrame(title: String, frameNumber: Long, selectedFrameNumbers: Set<Long>): java.awt.Color {
      val color = hueColor(frameNumber.hashCode())
      return if (selectedFrameNumbers.isEmpty() || frameNumber in selectedFrameNumbers) color
      else hueColor(frameNumber.hashCode(), saturation = 0.2f, brightness = 0.92f)
    }
  }

  object Thermal {
    fun getColorForSeverity(severity: ThermalTrackBuilder.Severity): java.awt.Color =
      when (severity) {
        ThermalTrackBuilder.Severity.LIGHT -> java.awt.Color(0xE6B800)
        ThermalTrackBuilder.Severity.MODERATE -> java.awt.Color(0xE67300)
        ThermalTrackBuilder.Severity.SEVERE -> java.awt.Color(0xCC0000)
      }
  }

  object StackedCounter {
    val counterColors: List<java.awt.Color> = SLICE_HUES.indices.map { hueColor(it, saturation = 0.5f, brightness = 0.8f) }
  }
}
