/*
 * Adds a "Battery" label group and a single "Battery Usage" track to the builder's track list, but
 * only when the battery counter data can be read in full. Counter data is read from a snapshot
 * built from the builder, while the group and track are appended to the builder's own track list.
 * The group is registered first, and the track is then filed under the group's id.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.battery

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.battery.BatterySummaryPanel
import org.jetbrains.annotations.VisibleForTesting

/** Build tracks for the [BatterySummaryTrack] from a [PerfettoModel.Data.Builder]. */
object BatterySummaryTrackBuilder : TrackBuilder {
  @VisibleForTesting const val BATTERY_LABEL_GROUP_ID = "battery_group"
  @VisibleForTesting const val BATTERY_LABEL_GROUP_NAME = "Battery"
  @VisibleForTesting const val BATTERY_USAGE_TRACK_NAME = "Battery Usage"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val counterData = BatterySummaryTrack.getBatteryCounterData(data.build())
    // When the check fails, nothing is added, so no empty battery group appears.
    if (counterData.isAnyNull) {
      return
    }

    data.tracks.addLabelGroup(
      null,
      BATTERY_LABEL_GROUP_ID,
      BATTERY_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(BATTERY_LABEL_GROUP_NAME) }, true),
      TrackKind.BATTERY,
    )
    // The non-null assertions on capacity, charge and current follow the isAnyNull check above;
    // inside run, id and this refer to the new track.
    BatterySummaryTrack(data.qe, counterData.capacity!!, counterData.charge!!, counterData.current!!).run {
      data.tracks.addTrack(
        BATTERY_LABEL_GROUP_ID,
        id,
        BATTERY_USAGE_TRACK_NAME,
        TrackUiFactory.single({
          // The panel gets the UI state plus this battery track, and the track is set to truncate
          // on the left.
          BatterySummaryPanel(it, this)
        }, true, RenderContext.Truncate.LEFT),
        kind = TrackKind.BATTERY,
      )
    }
  }
}
