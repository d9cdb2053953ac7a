/*
 * Adds an "Energy Breakdown" label group and one track per energy counter found in the trace data,
 * and adds nothing at all when there are no energy counters. Counters are read from a snapshot
 * built from the builder, and the group and tracks are appended to the builder's own track list.
 * Each counter becomes a SingleCounterTrack filed under the group's id and named after the
 * counter. Its UI is a SimpleCounterPanel that truncates on the right.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.energy

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SimpleCounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import org.jetbrains.annotations.VisibleForTesting

/** Build tracks for the [EnergyBreakdowns][SimpleCounterTrack] from a [PerfettoModel.Data.Builder]. */
object EnergyBreakdownTrackBuilder : TrackBuilder {
  @VisibleForTesting const val ENERGY_LABEL_GROUP_ID = "energy_breakdown_group"
  @VisibleForTesting const val ENERGY_LABEL_GROUP_NAME = "Energy Breakdown"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // Only counters of type Energy are taken, and the order of values() sets the order in which
    // the tracks are added.
    val counters = data.build().getCounters(CounterInfo.Type.Energy).values()
    // Returning early here keeps an empty group header out of the track list.
    if (counters.isEmpty()) return

    // Add the label group
    data.tracks.addLabelGroup(
      null,
      ENERGY_LABEL_GROUP_ID,
      ENERGY_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(ENERGY_LABEL_GROUP_NAME) }, true),
      TrackKind.ENERGY,
    )
    // Add the energy tracks
    counters.forEach {
      // Inside run, this is the new track and it is still the counter, so the track name comes
      // from the counter.
      SingleCounterTrack(data.qe, it).run {
        // The panel lambda receives the UI state and this track viewed as a SimpleCounterTrack,
        // and every track uses the default height.
        data.tracks.addTrack(
          ENERGY_LABEL_GROUP_ID,
          id,
          it.name,
          TrackUiFactory.single(
            { state ->
              SimpleCounterPanel(
                state,
                this as SimpleCounterTrack,
              )
            },
            useDefaultHeight = true,
            RenderContext.Truncate.RIGHT,
          ),
          kind = TrackKind.ENERGY,
        )
      }
    }
  }
}
