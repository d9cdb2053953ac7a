/*
 * Pairs a TimeSpan time range with a list of TrackInfo tracks.
 */
package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

data class SelectedArea(val timeRange: TimeSpan, val tracks: List<TrackInfo>)
