package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.google.common.util.concurrent.ListenableFuture

/**
 * [SliceTrack]s provide a common way for fetching slice information, either by slice id or by
 * time range and depth.
 */
interface SliceTrack<S : Selection<*>> : ShowsTraceData {

    /**
     * Recomputed on every access from managedTrackIds, so it always reflects the current id set.
     */
    override val traceData: TrackTraceData get() = TrackTraceData.ofTrackIds(managedTrackIds)

    /**
     * The ids whose slices this track serves; they also define traceData unless an implementer
     * overrides it.
     */
    val managedTrackIds: Set<Long>

    /** Initializes the slice track with all the data it needs to provide slice data to requests. */
    fun initialize(): ListenableFuture<*>

    /** Fetches the slice at the given slice track id. */
    fun getSlice(id: Long): ListenableFuture<S>

    /**
     * Fetches the slice(s) that overlap with the given time span and are between the given
     * minimum and maximum depths.
     */
    fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int): ListenableFuture<S>

    /** @return The type of selection result that this track returns */
    val selectionType: Selection.Kind
}
