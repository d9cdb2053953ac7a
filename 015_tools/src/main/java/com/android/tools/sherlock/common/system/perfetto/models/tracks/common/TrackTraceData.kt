/*
 * Carries the trace-processor track ids, an optional utid and upid, and cpus behind one track,
 * with a normalizing factory and an empty default.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class TrackTraceData(
    val traceProcessorTrackIds: List<Long> = emptyList(),
    val utid: Long? = null,
    val upid: Long? = null,
    val cpus: List<Int> = emptyList(),
) {
    companion object {
        /**
         * Data-class equality makes this equal to any default-built instance.
         */
        val NONE: TrackTraceData = TrackTraceData()

        // Drops negative track ids and upid, and sorts the ids and cpus
        fun ofTrackIds(
            trackIds: Collection<Long>,
            utid: Long? = null,
            upid: Long? = null,
            cpus: List<Int> = emptyList(),
        ): TrackTraceData {
            // utid is kept as given; ids [5, -2, 3] become [3, 5] and upid -1 becomes null.
            return TrackTraceData(
                trackIds.filter { it >= 0 }.sorted(),
                utid,
                upid.takeIf { it != null && it >= 0 },
                cpus = cpus.sorted(),
            )
        }
    }
}
