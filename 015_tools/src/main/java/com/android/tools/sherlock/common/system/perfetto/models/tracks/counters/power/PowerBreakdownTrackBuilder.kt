/*
 * Turns the power-rail counters already collected in the trace model into a "Power Usage" group of
 * counter tracks. buildTracks reads a built snapshot of the builder, then adds the group and one
 * track per rail back into that same builder. Every rail track is put under GROUP_ID and given one
 * value range shared by all rails.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.power

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import com.android.tools.sherlock.common.system.views.utils.Range
import com.android.tools.sherlock.common.system.views.utils.Units
import org.jetbrains.annotations.VisibleForTesting

/**
 * Builds a group of tracks for visualizing power rails.
 */
object PowerBreakdownTrackBuilder : TrackBuilder {
  /** The ID of the track group for the power tracks. */
  @VisibleForTesting
  const val GROUP_ID = "power_usage_group"

  /** The name of the track group for the power tracks. */
  @VisibleForTesting
  const val GROUP_NAME = "Power Usage"

  /**
   * Only the snapshot from build() is read, so power-rail counters must already be in data when
   * this runs; tracks added below do not affect what is read here.
   */
  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val oldModel = data.build()
    val powerRails = oldModel.getCounters(CounterInfo.Type.PowerRails).values()
    // With no rails the method returns before adding the group, so no empty "Power Usage" group
    // appears.
    if (powerRails.isEmpty()) return

    // Add the group.
    data.tracks.addLabelGroup(
      parent = null,
      id = GROUP_ID,
      name = GROUP_NAME,
      uiFactory = TrackUiFactory.group({ _, _, _, _ -> TitlePanel(label = GROUP_NAME) }, false),
      kind = TrackKind.POWER,
    )

    // All power tracks share one value range so they can be compared visually.
    val overallRange = Range(powerRails.minOf { it.min }, powerRails.maxOf { it.max })
    // Sorting by name gives a stable, alphabetical track order whatever order the counter
    // collection yields.
    powerRails.sortedBy { it.name }.forEach { power ->
      val powerWithRange =
        power.copy(unit = power.unit.takeIf { it != Units.NONE } ?: Units.MILLIWATT, range = overallRange)
      // The track is built from the adjusted copy, so its panel uses the shared range and the
      // fallback unit.
      val track = PowerTrack(data.qe, powerWithRange)
      data.tracks.addTrack(
        GROUP_ID,
        track.id,
        powerWithRange.name,
        uiFactory = TrackUiFactory.single(
          { state ->
            SimpleCounterPanel(state, track, true)
          },
          isHidden = true,
          renderTruncate = RenderContext.Truncate.RIGHT,
        ),
        kind = TrackKind.POWER,
      )
    }
  }
}
