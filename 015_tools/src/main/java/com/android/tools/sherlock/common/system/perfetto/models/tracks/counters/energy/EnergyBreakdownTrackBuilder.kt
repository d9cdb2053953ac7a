package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.energy

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import org.jetbrains.annotations.VisibleForTesting

/**
 * This object builds a grouping of related power rail tracks. The [buildTracks] function registers a label group with
 * [TrackKind.ENERGY] and adds one track per energy counter to it.
 */
object EnergyBreakdownTrackBuilder : TrackBuilder {
  /** String ID used to register the group of Power Rail tracks. */
  @VisibleForTesting const val ENERGY_LABEL_GROUP_ID = "energy_breakdown_group"

  /** String used to name the group of Power Rail tracks. */
  @VisibleForTesting const val ENERGY_LABEL_GROUP_NAME = "Energy Breakdown"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // Counters are read from data built from the builder at this point, so energy counters must
    // already be in the builder before this runs.
    val energyCounters = data.build().getCounters(CounterInfo.Type.Energy).values()
    // If no PowerRail info was extracted, return to avoid creating an empty track group.
    if (energyCounters.isEmpty()) return

    // Register group of Power Rail Tracks.
    data.tracks.addLabelGroup(
      null,
      ENERGY_LABEL_GROUP_ID,
      ENERGY_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(ENERGY_LABEL_GROUP_NAME) }, true),
      TrackKind.ENERGY)

    // Create Power Rail tracks and add them to group.
    for (counter in energyCounters) {
      // The panel lambda below captures this same track object, so the panel draws the track whose
      // id is registered here.
      val energyTrack = SingleCounterTrack(data.qe, counter)
      // Each track names the group ID as its parent, which is why the group is registered before
      // this loop.
      data.tracks.addTrack(
        ENERGY_LABEL_GROUP_ID,
        energyTrack.id,
        counter.name,
        TrackUiFactory.single(
          { state -> SimpleCounterPanel(state, energyTrack) },
          true,
          RenderContext.Truncate.RIGHT,
        ),
        kind = TrackKind.ENERGY,
      )
    }
  }
}
