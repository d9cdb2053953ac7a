/*
 * Provides a panel that exposes only a title and optional trace data, draws nothing itself and
 * always reports a fixed height.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData

/** Represents a thin panel that only carries a title. */
class TitlePanel(private val label: String, override val traceData: TrackTraceData = TrackTraceData.NONE) : Panel.Base(), TitledPanel, CopyablePanel<TitlePanel>, ShowsTraceData {
  /**
   * Returns this same instance for any depth, since both of its properties are read-only.
   */
  override fun copy(depth: Int) = this

  override val title: String
    get() = label

  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
  }

  override val preferredHeight: Double
    get() = 25.0
}
