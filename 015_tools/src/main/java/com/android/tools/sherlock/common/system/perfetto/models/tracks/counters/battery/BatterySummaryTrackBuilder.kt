/*
 * Adds a battery section to the track tree, but only when the capacity, charge and current
 * counters are all found in a snapshot of the data being built. If they are found, a sticky titled
 * label group is registered first. A summary track built from the three counters is then added
 * under that group. The order matters, because the track names the group's id as its parent.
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

object BatterySummaryTrackBuilder : TrackBuilder {

    /**
     * The id links the group to the tracks placed under it, and it is exposed so tests can look
     * the group up.
     */
    @VisibleForTesting const val BATTERY_LABEL_GROUP_ID = "battery_group"
    @VisibleForTesting const val BATTERY_LABEL_GROUP_NAME = "Battery"
    @VisibleForTesting const val BATTERY_USAGE_TRACK_NAME = "Battery Usage"

    override fun buildTracks(data: PerfettoModel.Data.Builder) {
        // Builds a snapshot of the model so that existing counters can be looked up while the
        // builder is still being filled.
        val batteryCounterData = BatterySummaryTrack.getBatteryCounterData(data.build())

        // If any battery counter is missing, we'll skip creating the battery group
        if (batteryCounterData.isAnyNull) return

        // Add battery group to the tracks
        data.tracks.addLabelGroup(
            parent = null,
            id = BATTERY_LABEL_GROUP_ID,
            name = BATTERY_LABEL_GROUP_NAME,
            TrackUiFactory.group({ TitlePanel(BATTERY_LABEL_GROUP_NAME) }, isSticky = true),
            kind = TrackKind.BATTERY,
        )

        // Create summary track and add it
        val batteryUsageTrack = batteryCounterData.run {
            // These non-null assertions depend on the `isAnyNull` check above having returned
            // early when any counter was absent.
            BatterySummaryTrack(data.qe, capacity!!, charge!!, current!!)
        }

        // The track is added after the group, using the group id as its parent, and is rendered by
        // a `BatterySummaryPanel` with text truncated from the left.
        data.tracks.addTrack(
            parent = BATTERY_LABEL_GROUP_ID,
            batteryUsageTrack.id,
            BATTERY_USAGE_TRACK_NAME,
            TrackUiFactory.single(
                { BatterySummaryPanel(it, batteryUsageTrack) },
                true,
                RenderContext.Truncate.LEFT,
            ),
            kind = TrackKind.BATTERY,
        )
    }
}
