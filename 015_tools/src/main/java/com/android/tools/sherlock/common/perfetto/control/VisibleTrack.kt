package com.android.tools.sherlock.common.perfetto.control

/**
 * One track in the visible viewport: its metadata, whether it is in the pinned area, and whether
 * it is fully visible.
 */
data class VisibleTrack(val track: TrackInfo, val isPinnedArea: Boolean, val isFullyVisible: Boolean)
