package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadTrackInfo

/**
 * Pairs a thread with the info of one of its tracks.
 */
data class ThreadTrackLane(val thread: ThreadInfo, val trackInfo: ThreadTrackInfo) {
    /**
     * Convenience accessor for the track id of the wrapped trackInfo.
     */
    val trackId
        get() = trackInfo.trackId
}
