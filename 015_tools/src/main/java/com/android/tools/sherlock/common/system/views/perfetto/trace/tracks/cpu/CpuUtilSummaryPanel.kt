/*
 * Draws a fixed-height summary track of CPU activity for a group of cores, labelled with the core
 * count and, when present, the cluster type. Drawing and hover behaviour come from the shared
 * renderSummary and summaryHover helpers, which receive the request's start time, bucket duration,
 * utilizations and thread ids. A drag-selection over a time range adds the track's CPU slices
 * under the cpu kind, after passing them through CpuSlices.thenSelectThreads. Clicking the summary
 * changes nothing.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuUtilSummaryTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.common.CpuActivityPanel

@StabilityInferred(parameters = 0)
class CpuUtilSummaryPanel(state: PerfettoTraceState, private val track: CpuUtilSummaryTrack) :
  CpuActivityPanel<CpuUtilSummaryTrack>(state, track), ShowsTraceData {
  override val trackHeight: Double = PANEL_HEIGHT_PX
  override val traceData
    get() = track.traceData

  /**
   * A blank cluster type drops the parenthesised part, so 8 cores with type "little" give "8 cores
   * (little)" and an empty type gives "8 cores".
   */
  override val title: String
    get() =
      if (track.cpuClusterType.isEmpty()) {
        "${track.numCpus} cores"
      } else {
        "${track.numCpus} cores (${track.cpuClusterType})"
      }

  /**
   * The new panel shares this panel's state and track objects.
   */
  override fun copy() = CpuUtilSummaryPanel(state, track)

  /**
   * Utilizations must be non-null here, or the !! throws; missing thread ids are replaced with an
   * empty list.
   */
  override fun doRenderTrack(ctx: RenderContext, data: CpuActivityData, width: Double, height: Double) {
    renderSummary(
        ctx,
        state,
        data.request.range.startNs,
        data.bucketDurationNs,
        data.utilizations!!,
        data.concatenatedThreadIds ?: listOf(),
        width,
        height
    )
  }

  override fun trackHover(
    data: CpuActivityData,
    x: Double,
    y: Double,
    mods: Int
  ): Panel.Hover {
    return summaryHover(state, data, x, mods)
  }

  override fun onSummaryClick(ids: String, mods: Int) {
    // Clicking the summary selects nothing.
  }

  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    builder.add(Selection.Kind.cpu, CpuSlices.thenSelectThreads(track.getSlices(range), state))
  }

  companion object {
    /**
     * A single row of 30 pixels, since the summary has no depth levels.
     */
    private const val PANEL_HEIGHT_PX = 30.0
  }
}
