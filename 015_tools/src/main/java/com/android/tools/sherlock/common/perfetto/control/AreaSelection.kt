package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

/**
 * The currently selected area of the timeline.
 */
data class AreaSelection(val range: TimeSpan, val tracks: List<TrackSelector>)
