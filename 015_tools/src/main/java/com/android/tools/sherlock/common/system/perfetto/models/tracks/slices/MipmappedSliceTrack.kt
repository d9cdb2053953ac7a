/*
 * Delegates every slice request of a query-engine-backed track to the subclass's slice data
 * handler. The initialize, getSlice and getSlices methods forward their arguments unchanged and
 * return the handler's futures.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.google.common.util.concurrent.ListenableFuture

/**
 * Base class for implementing a [Track] that uses a [SliceDataHandler] to provide
 * data.
 */
abstract class MipmappedSliceTrack<T : Track.Data>(qe: QueryEngine, id: String) :
    Track.WithQueryEngine<T>(qe, id), SliceTrack<Slices> {

    protected abstract val sliceDataHandler: SliceDataHandler<*>

    override fun initialize(): ListenableFuture<*> = sliceDataHandler.initialize()

    override fun getSlice(id: Long): ListenableFuture<Slices> = sliceDataHandler.getSlice(id)

    override fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int): ListenableFuture<Slices> =
        sliceDataHandler.getSlices(range, minDepth, maxDepth)

    /**
     * Uses the SliceTrack default for traceData, which builds it from managedTrackIds, rather than
     * any version inherited through Track.WithQueryEngine.
     */
    override val traceData: TrackTraceData
        get() = super<SliceTrack>.traceData
}
