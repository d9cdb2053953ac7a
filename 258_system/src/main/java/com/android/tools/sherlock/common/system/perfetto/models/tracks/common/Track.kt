package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.SqlDataHandler
import com.google.common.util.concurrent.ListenableFuture
import java.util.function.Consumer
import kotlin.math.max

/**
 * All tracks are issued their own id and implement a streaming API for retrieving information
 * about the track. Callers can query the track with their desired time range and track request type
 * and the track will begin an asynchronous request query.
 *
 * If a previous query result satisfies the requested [DataRequest], the data is reused.
 * [Track.DataRequest] defines this logic.
 *
 * @param id Uniquely identifies the track - used to identify the [Track] instance to generate sql
 *   view aliases.
 * @param D The returned data type of a query from this track.
 */
abstract class Track<D : Track.Data>(val id: String) : SqlDataHandler<D> {
    companion object {
        /** Number of samples used as the threshold for quantizing a collection of sparse samples. */
        const val MIN_SAMPLES_FOR_QUANTIZATION = 2000

        /** The name of a table or view a track makes: the prefix, then the track id as a SQL name. */
        fun tableName(prefix: String, id: String): String = prefix + "_" + id.replace(Regex("[^A-Za-z0-9_]"), "_")
    }

    /**
     * Base type that tracks will return for their respective accessor / getters.
     *
     * Subclasses should inherit from this with their respective track data, and [Track] subclasses
     * in turn should specify the [Data] implementations in their abstract base class.
     *
     * @param request When requesting data for this track, the track must tag the corresponding
     *   request data to the response.
     */
    abstract class Data(val request: DataRequest)

    /**
     * Data to request a track.
     *
     * Note that the request does not specify which track is being requested since that is defined
     * by which track [getData] is called on.
     *
     * @param range [Track] data is entirely dependent on the time span of the current session
     *   capture. Request data points thus contain the desired time span to request.
     * @param samplingIntervalNs The desired quanta of a track sampling. For example, if a request
     *   for a slice track has a sampling interval of 50ns, the slice track should not return slices
     *   spanning less than 50ns.
     */
    data class DataRequest(
        internal val range: TimeSpan,
        internal val samplingIntervalNs: Long,
    ) {
        /**
         * Checks whether the given request satisfies another. Satisfaction occurs when the query
         * result is more precise than the other AND includes the same or greater time range that
         * the other request wants.
         *
         * This is used to determine whether the current cached data satisfies the potential next
         * request. If it does, then there is no need to query the track again as the same query
         * result is given back.
         *
         * @param other The other request.
         * @return True if the current track's request satisfies the other (i.e., whether querying
         *   the track again is not worth spending the time on).
         */
        infix fun satisfies(other: DataRequest): Boolean {
            // Smaller-or-equal interval means equal or finer detail. For example, a cached 10ns
            // request over [0, 1000] satisfies a 50ns request over [200, 800], but not the
            // reverse.
            return samplingIntervalNs <= other.samplingIntervalNs && range.contains(other.range)
        }

        /**
         * Modifies the [DataRequest] time range by skirting the range with the lower and upper
         * values as immediate multiples of the requested time range.
         *
         * "Skirting" implies that the original time span (t) should be expanded by its own duration
         * (d) on each side, adjusted to the nearest quantized order of d. This is especially useful
         * to issue queries that are more likely to be cached since the timeline viewport only moves
         * with integer multiples of the viewport's time duration.
         *
         * The returned [DataRequest] clamps the start and endNs values to prevent overflows and to
         * avoid negatives.
         */
        fun skirt(): DataRequest {
            // Clamp to a valid time range to erase any negative values. This should ideally never
            // occur from the input, but just in case something went wrong, we want a baseline to
            // avoid crashing the horizontal zoom.
            val requestedRange =
                TimeSpan(startNs = max(0, range.startNs), endNs = max(0, range.endNs))

            val durationNs = requestedRange.durationNs
            // Empty or inverted spans return unwidened. This also keeps the divisions and modulo
            // below from running with a zero divisor.
            if (durationNs <= 0) {
                return DataRequest(requestedRange, samplingIntervalNs)
            }

            // We now calculate the lower and upper bound for skirting. The lower bound is
            // `start - duration` and the upper bound is `end + duration`.
            //
            // This means the newly skirted time range should be `end - start + 2*duration`. We carefully
            // add the quantized range then adjust that again with the start so that the integer
            // multiples are valid.

            val (start, end) =
                Pair<Long, Long>(
                    // Check that the subtraction will not produce negative amounts.
                    if (requestedRange.startNs < durationNs) 0L else requestedRange.startNs - durationNs,
                    // Check that the addition will not overflow
                    if (Long.MAX_VALUE - durationNs < requestedRange.endNs) Long.MAX_VALUE
                    else requestedRange.endNs + durationNs,
                )

            // We now adjust the lower and upper bound by ensuring the integer multiples are exact.
            val quantizedLower = start / durationNs * durationNs
            // Rounds the upper bound up to the next multiple of durationNs, so the widened range
            // never shrinks below `end`. For example, start=120, end=170, duration=50 gives a
            // padded span of [70, 220], quantized to [50, 250]. Start=100, end=150 gives [50,
            // 200], already exact.
            val quantizedUpper =
                (end / durationNs + (if (end % durationNs == 0L) 0 else 1)).let {
                    // Guards the multiplication against overflow. When the multiple count is too
                    // large, the bound is clamped to Long.MAX_VALUE instead of a multiple of
                    // durationNs.
                    if (it > Long.MAX_VALUE / durationNs) Long.MAX_VALUE else it * durationNs
                }

            // Only the range is widened; the sampling interval is kept. The quantized range
            // contains the clamped input, so data fetched for it satisfies the unskirted request
            // through [satisfies].
            return DataRequest(TimeSpan(quantizedLower, quantizedUpper), samplingIntervalNs)
        }
    }

    /**
     * Convenience interface for determining what to do on the UI thread once data is ready.
     *
     * Tracks expose a polling API [getData] which relies on this interface.
     */
    interface OnUiThread<T> {
        /**
         * Called on the UI thread once the given [ListenableFuture] is completed.
         *
         * Implementations should write how to react once they know the future has finished - it's
         * possible for the callback to post the data to a UI element directly, post a recompose
         * request, or simply cache the data. [onUiThread] is not responsible for executing the
         * asynchronous future.
         *
         * @param future The future that will complete when the [Track]'s [Data] is available.
         * @param callback The callback to run when the future responds.
         */
        fun onUiThread(future: ListenableFuture<T>, callback: Consumer<T>)

        /** Called when the Track's data has been updated. */
        fun repaint()
    }

    /**
     * Deferred until the first getData call, so `this` is handed to the handler only after the
     * subclass is fully constructed. Kotlin's default lazy is synchronized, so one handler exists
     * per track.
     */
    private val dataHandler: TrackDataHandler<D> by lazy { TrackDataHandler(this) }

    /**
     * Returns whatever the handler currently holds for the request, possibly null. Fresh results
     * are delivered later through [onUiThread].
     */
    fun getData(req: DataRequest, onUiThread: OnUiThread<D>): D? {
        return dataHandler.getData(req, onUiThread)
    }

    /**
     * Passes this track's id along with the prefix, so generated names are scoped to the track
     * that created them.
     */
    protected fun tableName(prefix: String): String = tableName(prefix, id)

    /**
     * Tracks keep similar metadata: the [id], reference to a single [QueryEngine] instance to drive
     * SQL forming, etc. Common class to consolidate the similar constructor parameters.
     *
     * @param qe The [QueryEngine] to attach to this track.
     */
    abstract class WithQueryEngine<D : Data>(protected val qe: QueryEngine, id: String) :
        Track<D>(id)
}
