/*
 * Draws a per-CPU utilization summary in a fixed-height track filled with a color chosen by the
 * CPU's index. Rendering and hover are handed to CpuActivityPanel's renderSummary and
 * summaryHover, which call onSummaryClick with a bucket's ids. Clicking resolves those ids to
 * CpuSlices asynchronously and selects each slice's thread once the result arrives.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuUtilTrack
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.CpuActivityPanel
import java.awt.Color
import java.awt.Toolkit

/** Summary track panel for the utilization of a single CPU. */
@StabilityInferred(parameters = 0)
class CpuUtilPanel(state: PerfettoTraceState, private val track: CpuUtilTrack) :
  CpuActivityPanel<CpuUtilTrack>(state, track), ShowsTraceData {
  companion object {
    private const val PANEL_HEIGHT_PX = 30.0
  }

  override val traceData: TrackTraceData
    get() = track.traceData
  override val trackHeight: Double
    get() = PANEL_HEIGHT_PX
  override val title: String
    get() {
      val cpu = track.cpu
      return "CPU " + cpu.id + if (cpu.clusterType.length > 0) " (" + cpu.clusterType + ")" else ""
    }

  override fun copy(): CpuUtilPanel {
    return CpuUtilPanel(state, track)
  }

  /**
   * The fill color is computed once at construction from the CPU index, while the selection color
   * is a darker shade recomputed on every read.
   */
  override val summaryFillColor: Color = Theme.Cpu.getColorForCpu(track.cpu.index)
  override val summarySelectionColor: Color
    get() = summaryFillColor.darker()

  override fun doRenderTrack(
    ctx: RenderContext,
    data: CpuActivityData,
    width: Double,
    height: Double
  ) {
    // The request's range start and the bucket duration let renderSummary place each utilization
    // bucket along x.
    renderSummary(
      ctx,
      state,
      data.request.range.startNs,
      data.bucketDurationNs,
      data.utilizations!!,
      data.concatenatedThreadIds!!,
      width,
      height
    )
  }

  override fun trackHover(data: CpuActivityData, x: Double, y: Double, mods: Int): Panel.Hover {
    return summaryHover(state, data, x, mods)
  }

  override fun onSummaryClick(ids: String, mods: Int) {
    val mainModifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
    // With the menu-shortcut modifier, the slices and their threads are added to the existing
    // selection. Otherwise the selected threads are cleared and the CPU selection is replaced.
    if ((mods and mainModifierMask) != 0) {
      state.addSelection(
        Selection.Kind.cpu, MoreFutures.transform(track.getSlices(ids)) { s: CpuSlices ->
          for (utid in s.utids) {
            // Threads are added inside the transform, so they are selected only after the slice
            // future completes, and the slices are passed through unchanged.
            val thread = state.getThreadInfo(utid.toLong())!!
            state.addSelectedThread(thread)
          }
          s
        }
      )
    } else {
      // The clear happens immediately, before the slices load, so the thread selection is briefly
      // empty.
      state.clearSelectedThreads()
      state.setSelections(
        Selection.Kind.cpu, MoreFutures.transform(track.getSlices(ids)) { s: CpuSlices ->
          for (utid in s.utids) {
            val thread = state.getThreadInfo(utid.toLong())!!
            state.addSelectedThread(thread)
          }
          s
        }
      )
    }
  }

  /**
   * Range selection takes the track's slices within the range and also selects their threads
   * through CpuSlices.thenSelectThreads.
   */
  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    builder.add(
      Selection.Kind.cpu,
      CpuSlices.thenSelectThreads(track.getSlices(range), state)
    )
  }
}
