/*
 * Base for CPU activity tracks: fetches the track's CpuActivityData for the current state and
 * hands it to subclass hooks for drawing and hovering. Subclasses can use renderSummary to draw
 * per-bucket utilization bars and summaryHover to find the bucket under the pointer. Those two
 * share hoveredBucket and tooltip: a hover sets them, the next render reads them, and the hover's
 * stop resets them. A click on a bucket that has slice ids goes to onSummaryClick.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import java.awt.Color
import java.awt.Cursor
import java.util.Locale

/**
 * A track panel drawing CPU activity: the utilization of each time bucket as a filled bar of the
 * track's height, with the bucket's share and a click that hands its slice ids to [onSummaryClick].
 */
abstract class CpuActivityPanel<K : Track<CpuActivityData>>(state: PerfettoTraceState, protected val activityTrack: K) :
  TrackPanel<CpuActivityPanel<K>>(state), Selectable {

  open val summaryFillColor: Color
    get() = Theme.Cpu.getColorForCpu(0)

  open val summarySelectionColor: Color
    get() = summaryFillColor.darker()

  /**
   * -1 means no bucket is hovered. summaryHover sets it and the hover's stop resets it.
   */
  private var hoveredBucket = -1
  private var tooltip: Tooltip? = null

  protected abstract fun doRenderTrack(ctx: RenderContext, data: CpuActivityData, width: Double, height: Double)

  protected abstract fun trackHover(data: CpuActivityData, x: Double, y: Double, mods: Int): Panel.Hover

  /** A click on a bucket passes its comma-separated slice ids. */
  protected abstract fun onSummaryClick(ids: String, mods: Int)

  override fun renderTrack(ctx: RenderContext, repainter: Panel.Repainter, width: Double, height: Double) {
    // With null data the subclass draws nothing, but a stored tooltip is still added as an
    // overlay.
    val data = activityTrack.getData(state.toRequest(), repainter.onUiThread())
    Loading.drawLoading(ctx, data, state, height)
    if (data != null) doRenderTrack(ctx, data, width, height)
    tooltip?.let { t -> ctx.addOverlay(t.area) { t.render(it) } }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = activityTrack.getData(state.toRequest(), repainter.onUiThread()) ?: return Panel.Hover.NONE
    return trackHover(data, x, y, mods)
  }

  /** Each bucket is a bar whose height is its utilization (0..1) of [height]; the hovered one is darker. */
  protected fun renderSummary(
    ctx: RenderContext,
    state: PerfettoTraceState,
    startNs: Long,
    bucketDurationNs: Long,
    utilizations: DoubleArray,
    ids: List<String>,
    width: Double,
    height: Double,
  ) {
    for (i in utilizations.indices) {
      // Clamped to 0..1. A value of 1.3 draws a full bar, while zero or negative values draw
      // nothing.
      val util = utilizations[i].coerceIn(0.0, 1.0)
      if (util <= 0.0) continue
      // Bucket i spans startNs + i·dur to startNs + (i+1)·dur. For example, with start 0 and 10 ms
      // buckets, bucket 3 covers 30 to 40 ms.
      val x1 = state.timeToPx(startNs + i * bucketDurationNs)
      val x2 = state.timeToPx(startNs + (i + 1) * bucketDurationNs)
      if (x2 < 0 || x1 > width) continue
      // Bars rise from y = height - 1. Utilization 0.5 on a 41 px track gives a 20 px bar whose
      // top is at y 20.
      val barHeight = util * (height - 1)
      // The darker colour is used only when the hovered bucket has ids, the same case in which a
      // click does something.
      val color = if (i == hoveredBucket && ids.getOrElse(i) { "" }.isNotEmpty()) summarySelectionColor else summaryFillColor
      ctx.fillRect(x1, height - 1 - barHeight, maxOf(x2 - x1, 1.0), barHeight, color)
    }
  }

  /** Hovering a bucket shows its utilization; clicking it selects its slices. */
  protected fun summaryHover(state: PerfettoTraceState, data: CpuActivityData, x: Double, mods: Int): Panel.Hover {
    val utilizations = data.utilizations ?: return Panel.Hover.NONE
    // Guards the division below against zero or negative bucket durations.
    if (data.bucketDurationNs <= 0) return Panel.Hover.NONE
    // Buckets count from the request's range start, not from the visible start. For example, a
    // pointer at 25 ms with range start 0 and 10 ms buckets gives bucket 2.
    val bucket = ((state.pxToTime(x) - data.request.range.startNs) / data.bucketDurationNs).toInt()
    if (bucket < 0 || bucket >= utilizations.size) return Panel.Hover.NONE
    // A missing id list or entry gives an empty string, which means no hand cursor and no click.
    val ids = data.concatenatedThreadIds?.getOrNull(bucket) ?: ""
    hoveredBucket = bucket
    // Locale.ROOT keeps the decimal point fixed. 0.423 shows as "Utilization: 42.3%", placed 10 px
    // right of the pointer and 5 px from the top.
    val shown = Tooltip.forText(String.format(Locale.ROOT, "Utilization: %.1f%%", utilizations[bucket] * 100), x + 10, 5.0)
    tooltip = shown
    return object : Panel.Hover {
      override val redraw: Area
        get() = Area(0.0, 0.0, width, height).combine(shown.area)
      override val isOverlay: Boolean = false
      override val cursor: Cursor? =
        if (ids.isEmpty()) null else Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      override fun click(): Boolean {
        // Without ids, the click returns false and does not call onSummaryClick.
        if (ids.isEmpty()) return false
        onSummaryClick(ids, mods)
        return true
      }

      override fun stop() {
        hoveredBucket = -1
        tooltip = null
      }
    }
  }
}
