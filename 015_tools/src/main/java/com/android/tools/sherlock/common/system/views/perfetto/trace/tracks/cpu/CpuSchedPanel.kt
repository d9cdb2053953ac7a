/*
 * Draws one CPU core's scheduling slices as colored rectangles labeled with the running thread's
 * title and subtitle, and turns hover and click on a slice into a tooltip and a CPU selection.
 * Both renderTrack and onTrackMouseMove fetch CpuActivityData from the track for the current state
 * request. The hover path finds the slice under the cursor and stores its thread display and
 * tooltip in fields, and renderSlices then draws that tooltip as an overlay. A click sets or
 * extends the CPU selection and the selected threads, while range selections go through
 * computeSelection.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSchedTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.VerticalBounds
import com.android.tools.sherlock.common.system.views.utils.SliceDisplayUtils
import java.awt.Cursor
import java.awt.Toolkit
import java.util.ArrayList

/**
 * CPU sched slice track panel.
 *
 * This panel shows what thread is running on a CPU core at a given time.
 */
@StabilityInferred(parameters = 0)
class CpuSchedPanel(state: PerfettoTraceState, private val track: CpuSchedTrack) :
  TrackPanel<CpuSchedPanel>(state), SlicePanel<CpuSchedTrack>, Selectable {
  companion object {
    /**
     * Fixed height returned by trackHeight; renderSlices splits it into a title row and a subtitle
     * row of h / 2 each.
     */
    private const val PANEL_HEIGHT_PX = 30.0
    private const val VERTICAL_PADDING_PX = 1.0
    private const val HORIZONTAL_PADDING_PX = 2.0
    // When slices are very narrow, the text drawn on top of them isn't readable:
    private const val MIN_SLICE_WIDTH_PX = 7
  }

  /**
   * Set by onTrackMouseMove when the cursor is over a slice, and cleared by the hover's stop().
   */
  private var hoveredThreadSlice: ThreadInfo.Display? = null
  /**
   * Built on hover; while non-null, renderSlices adds it as an overlay after the slices.
   */
  private var sliceTooltip: Tooltip? = null

  override val sliceTrack: CpuSchedTrack
    get() = track
  override val trackHeight: Double
    get() = PANEL_HEIGHT_PX
  override val title: String
    get() {
      val cpu = track.cpu
      // Example: cpu id 3 with cluster type "big" gives "CPU 3 (big)", and an empty cluster type
      // gives just "CPU 3".
      return "CPU " + cpu.id + if (cpu.clusterType.length > 0) " (" + cpu.clusterType + ")" else ""
    }

  override fun copy(): CpuSchedPanel {
    return CpuSchedPanel(state, track)
  }

  override fun onTrackMouseMove(
    repainter: Panel.Repainter,
    x: Double,
    y: Double,
    mods: Int
  ): Panel.Hover {
    // Data is null while still loading, so nothing can be hovered yet.
    val data = track.getData(state.toRequest(), repainter.onUiThread())
    if (data == null) {
      return Panel.Hover.NONE
    }

    // The cursor time is compared inclusively with each slice's start and end. At a timestamp
    // shared by two adjacent slices, the scan returns the earlier slice because the first match
    // wins.
    val t = state.pxToTime(x)
    run {
      var i = 0
      val n = data.starts!!.size
      while (i < n) {
        if (data.starts!![i] <= t && t <= data.ends!![i]) {
          hoveredThreadSlice = ThreadInfo.getDisplay(state, data.utids!![i], true)
          // If the thread display cannot be resolved, no hover is offered and no tooltip is
          // created.
          if (hoveredThreadSlice == null) {
            return Panel.Hover.NONE
          }

          val title: String =
            hoveredThreadSlice!!.title
          val subTitle: String =
            hoveredThreadSlice!!.subTitle
          val tooltipText: String =
            if (subTitle.length == 0) "\\b$title" else "\\b$title\n$subTitle"
          sliceTooltip = createBoundsAwareTooltip(tooltipText, x, 0.0, 10.0)
          // Binds the current index to an immutable value so that click() acts on the slice that
          // matched.
          val i = i
          return object : Panel.Hover {
            override val isOverlay: Boolean
              get() = true
            override val cursor: Cursor
              get() = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            override val redraw: Area
              get() = sliceTooltip?.area ?: Area.FULL

            override fun stop() {
              hoveredThreadSlice = null
              sliceTooltip = null
            }

            override fun click(): Boolean {
              // Uses the data captured when the hover was computed, so the click acts on the slice
              // that was under the cursor at that moment.
              val id = data.sliceIds!![i]
              val utid = data.utids!![i]
              val futureSel = track.getSlice(id)
              val thread = state.getThreadInfo(utid)!!
              val mainModifierMask =
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
              // With the platform menu-shortcut modifier held, the slice and its thread are added
              // to the current selection; otherwise they replace it.
              if ((mods and mainModifierMask) != 0) {
                state.addSelection(Selection.Kind.cpu, futureSel)
                state.addSelectedThread(thread)
              } else {
                state.setSelections(Selection.Kind.cpu, futureSel)
                state.setSelectedThread(thread)
              }
              return true
            }
          }
        }
        ++i
      }
    }
    return Panel.Hover.NONE
  }

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    val data = track.getData(state.toRequest(), repainter.onUiThread())
    Loading.drawLoading(ctx, data, state, height)

    if (data == null) {
      // Nothing to do:
      return
    }

    renderSlices(ctx, data, height)
  }

  /**
   * Renders the slices with their thread title and subtitle where wide enough, the outlines of
   * selected slices and the hover tooltip overlay.
   */
  private fun renderSlices(ctx: RenderContext, data: CpuActivityData, h: Double) {
    // The visible range is used to skip slices entirely outside the view before any pixel math is
    // done.
    val vr = state.visibleTime
    val selection = state.getSelection(Selection.Kind.cpu)
    val selectedSliceOutlines = ArrayList<SliceSelectionOutline?>()

    for (i in data.starts!!.indices) {
      val tStart = data.starts!![i]
      val tEnd = data.ends!![i]
      val utid = data.utids!![i]

      // A slice ending exactly at the view start, or starting exactly at the view end, counts as
      // outside.
      if (tEnd <= vr.startNs || tStart >= vr.endNs) {
        // Slice falls outside of view boundary, don't render
        continue
      }

      val rectStart = state.timeToPx(tStart)
      // Very short slices are widened to 1px so they stay visible; for example, a slice spanning
      // 0.3px is drawn 1px wide.
      val rectW = Math.max(1.0, state.timeToPx(tEnd) - rectStart)

      val threadInfo = ThreadInfo.getDisplay(state, utid, false)!!
      val thread = state.getThreadInfo(utid)!!
      // The color depends on the thread, its process pid and the currently selected threads, so
      // changing the thread selection recolors slices.
      val bgrndColor =
        Theme.Thread.getSliceColorForThread(
          thread,
          state.getProcessInfo(thread.upid)?.pid,
          state.selectedThreads
        )
      ctx.fillSliceRect(rectStart, 0.0, rectW, h, bgrndColor)

      // Outlines are collected here and drawn only after every fill, so later slices cannot paint
      // over them.
      if (selection.contains(data.sliceIds!![i])) {
        selectedSliceOutlines.add(SliceSelectionOutline(rectStart, 0.0, rectW))
      }

      // The bounds are clipped to the visible part of the slice so that text is centered within
      // what is on screen. Slices narrower than 7px get only the fill.
      val visibleBounds =
        SliceDisplayUtils.calculateVisibleSliceBounds(state, rectStart, rectW)
      if (visibleBounds.width < MIN_SLICE_WIDTH_PX) {
        continue
      }

      // With h = 30, the title box starts at y = 1 with height 13, and the subtitle box starts at
      // y = 16 with height 11. Both boxes are inset 2px on each side.
      ctx.drawTextCenteredLeftTruncate(
        threadInfo.title,
        threadInfo.shortTitle,
        visibleBounds.start + HORIZONTAL_PADDING_PX,
        VERTICAL_PADDING_PX,
        visibleBounds.width - HORIZONTAL_PADDING_PX * 2,
        h / 2 - VERTICAL_PADDING_PX * 2,
        Theme.Color.getTrackEventTextColor(bgrndColor)
      )
      if (threadInfo.subTitle.length > 0) {
        ctx.drawTextCenteredLeftTruncate(
          threadInfo.subTitle,
          threadInfo.shortSubTitle,
          visibleBounds.start + HORIZONTAL_PADDING_PX,
          h / 2 + VERTICAL_PADDING_PX,
          visibleBounds.width - HORIZONTAL_PADDING_PX * 2,
          h / 2 - VERTICAL_PADDING_PX * 4,
          Theme.Color.getTrackEventSubTextColor(bgrndColor)
        )
      }
    }

    drawSelectedSliceOutlines(ctx, selectedSliceOutlines, h)
    // The tooltip overlay is added last so it sits above all slices and outlines.
    if (sliceTooltip != null) {
      ctx.addOverlay(sliceTooltip!!.area) { ctx: RenderContext ->
        sliceTooltip!!.render(ctx)
      }
    }

  }

  /**
   * Range selection takes the track's slices within the range, and CpuSlices.thenSelectThreads
   * also selects their threads.
   */
  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    builder.add(
      Selection.Kind.cpu,
      CpuSlices.thenSelectThreads(track.getSlices(range), state)
    )
  }

  /**
   * The track has a single row, so its only depth covers the full track height.
   */
  override fun getDepthVerticalBounds(depth: Int): VerticalBounds {
    return VerticalBounds(0.0, trackHeight)
  }

  /**
   * Every y maps to depth 0, matching the single row in getDepthVerticalBounds.
   */
  override fun depthFromY(y: Double): Int {
    return 0
  }
}
