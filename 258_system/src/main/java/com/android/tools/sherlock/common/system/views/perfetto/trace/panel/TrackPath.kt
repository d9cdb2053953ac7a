package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel

/**
 * Represents a path to a track within the track hierarchy.
 *
 * @property parentGroups The group UI factories ([TrackUiFactory.Group]) that contain the target track.
 * @property targetPanel The [SlicePanel] displaying the content of the target track.
 */
data class TrackPath(
    val parentGroups: List<TrackUiFactory.Group<*>>,
    val targetPanel: SlicePanel<*>
)
