package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.constants.Theme

/** Shows that a track's data for the visible time is still being read. */
object Loading {
  /** Draws "Loading…" over a track of [height] while it has no [data] for the state's request. */
  fun drawLoading(ctx: RenderContext, data: Track.Data?, state: PerfettoTraceState, height: Double) {
    if (data != null && data.request satisfies state.toRequest()) return
    ctx.drawTextCenterVert("Loading…", 6.0, 0.0, minOf(height, 25.0), Theme.Color.TEXT_ALT)
  }
}
