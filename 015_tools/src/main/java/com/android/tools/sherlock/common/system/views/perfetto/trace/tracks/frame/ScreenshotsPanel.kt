package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext

/**
 * The expanded view of an "On Display" frame events track: the screenshot of each frame in view,
 * drawn from the frame's start at the panel's height, in a strip right of the label column.
 */
class ScreenshotsPanel(private val state: PerfettoTraceState, private val events: FrameEventsPanel) : Panel.Base() {
  override val preferredHeight: Double
    get() = HEIGHT_PX

  override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
    val data = events.sliceTrack.getData(state.toRequest(), repainter.onUiThread()) ?: return
    val visible = state.visibleTime
    var lastEndPx = Double.NEGATIVE_INFINITY
    for (i in data.starts.indices) {
      if (data.ends[i] <= visible.startNs || data.starts[i] >= visible.endNs) continue
      val screenshot = data.screenshots[data.frameNumbers[i]] ?: continue
      val x = LABEL_WIDTH_PX + state.timeToPx(data.starts[i])
      val w = (height - 2 * PADDING_PX) * screenshot.image.width / screenshot.image.height
      // A screenshot that would overlap the previous one is left out.
      if (x < lastEndPx) continue
      ctx.drawImage(screenshot.image, x, PADDING_PX, w)
      lastEndPx = x + w + PADDING_PX
    }
  }

  companion object {
    private const val HEIGHT_PX = 60.0
    private const val PADDING_PX = 4.0
    private const val LABEL_WIDTH_PX = 280.0
  }
}
