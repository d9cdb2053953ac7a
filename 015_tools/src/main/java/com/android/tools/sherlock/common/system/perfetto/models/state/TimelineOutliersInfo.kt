package com.android.tools.sherlock.common.system.perfetto.models.state

/**
 * Contains global outliers information for the timeline.
 */
data class TimelineOutliersInfo(val hasOutliers: Boolean,
                                val isShowingRawTimeline: Boolean,
                                val setShowRawTimeline: (Boolean) -> Unit)
