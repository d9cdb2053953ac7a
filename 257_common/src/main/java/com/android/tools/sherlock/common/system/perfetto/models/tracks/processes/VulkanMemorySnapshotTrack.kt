/*
 * Builds a per-process track of zero-length points, one for each distinct timestamp of
 * "VulkanMemoryAllocation" slices, by running SQL through the query engine. For drawing,
 * computeData keeps only the earliest timestamp in each sampling-interval bucket. For selection,
 * getSlice and getSlices return a Snapshots selection, and getSlices also asks
 * VulkanMemoryAllocations for a snapshot at the latest point. Snapshots selections merge through
 * combine, which drops duplicate ids and keeps a snapshot only while the point set still matches
 * it.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures.transform
import com.android.tools.sherlock.common.system.utils.MoreFutures.transformAsync
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes.VulkanMemorySnapshotSelectionView
import com.google.common.util.concurrent.Futures.immediateFuture
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Component
import org.jetbrains.annotations.VisibleForTesting

/**
 * Track showing Vulkan memory snapshots of a process.
 *
 * Displays an instantaneous point for each timestamp that has "VulkanMemoryAllocation" slices.
 */
class VulkanMemorySnapshotTrack(
    qe: QueryEngine,
    val process: ProcessInfo,
) : Track.WithQueryEngine<VulkanMemorySnapshotTrack.Data>(qe, TRACK_ID_PREFIX + process.upid),
    SliceTrack<VulkanMemorySnapshotTrack.Snapshots> {

    /** A single instantaneous point on the track (one timestamp of "VulkanMemoryAllocation" slices). */
    data class Point(val id: Long, val timestampNs: Long)

    /**
     * Holds the points for one request, in ascending timestamp order as the bucket query sorts
     * them.
     */
    class Data(request: Track.DataRequest, val points: List<Point>) : Track.Data(request)

    /**
     * "Slice" wrapper for points. As this [VulkanMemorySnapshotTrack] is "instantaneous", each
     * slice has a duration of zero.
     */
    @StabilityInferred(parameters = 0)
    class Snapshots(
        val points: List<Point>,
        val snapshot: VulkanMemoryAllocations.Snapshot? = null,
        val upid: Long? = null,
    ) : Selection<Snapshots> {
        override val title: String get() = TRACK_TITLE
        override val count: Int get() = points.size
        override fun isEmpty(): Boolean = points.isEmpty()
        override fun buildUi(state: PerfettoTraceState): Component? =
            if (isEmpty()) null else VulkanMemorySnapshotSelectionView(state, this)

        /**
         * Matches by point id with a linear scan, so the cost grows with the number of points.
         */
        override fun contains(key: Long): Boolean = points.any { it.id == key }

        /**
         * Either side being empty returns the other unchanged. For example, if this has ids {1,2}
         * and other has {2,3}, the merge gives {1,2,3}.
         */
        override fun combine(other: Snapshots): Snapshots {
            if (points.isEmpty()) return other
            if (other.points.isEmpty()) return this
            // Points from different processes merge with a null upid.
            val mergedUpid = if (upid == other.upid) upid else null
            // Avoid double counting points that we already have.
            val newPoints = other.points.filterNot { contains(it.id) }
            // Points from this come first, followed by only the unseen points from other.
            val mergedPoints = if (newPoints.isEmpty()) points else points + newPoints
            // Only keep the snapshot if it still matches the merged point set.
            val mergedSnapshot = when {
                // This snapshot survives only if other added nothing. Merging {1,2} with {2} keeps
                // it, while merging with {2,3} drops it.
                snapshot != null && mergedPoints.size == points.size -> snapshot
                // This holds when this is a subset of other. For example, {1} merged with {1,2}
                // gives size 2, so the snapshot from other is kept.
                other.snapshot != null && mergedPoints.size == other.points.size -> other.snapshot
                else -> null
            }
            return Snapshots(mergedPoints, mergedSnapshot, mergedUpid)
        }

        override val timeRange: TimeSpan
            get() {
                // An empty selection has no real span, so it reports TimeSpan.ZERO.
                if (count == 0) return TimeSpan.ZERO
                var minStart = Long.MAX_VALUE
                var maxEnd = Long.MIN_VALUE
                for (i in 0 until count) {
                    val start = points[i].timestampNs
                    // Points have zero duration, so each point ends where it starts. For example,
                    // points at 100 and 300 give TimeSpan(100, 300).
                    val end = start + 0
                    minStart = minOf(minStart, start)
                    maxEnd = maxOf(maxEnd, end)
                }
                return TimeSpan(minStart, maxEnd)
            }
    }

    /**
     * Since managedTrackIds is empty, the trace data is tied to the process only through upid.
     */
    override val traceData: TrackTraceData
        get() = TrackTraceData.ofTrackIds(managedTrackIds, upid = process.upid)

    override val selectionType: Selection.Kind get() = Selection.Kind.memorySnapshot

    // No tracks are managed by this track.
    override val managedTrackIds: Set<Long> get() = emptySet()

    /**
     * There is nothing to prepare, so an already completed future is returned.
     */
    override fun initialize(): ListenableFuture<*> = immediateFuture<Any?>(null)

    override fun computeData(request: Track.DataRequest): ListenableFuture<Data> {
        // Clamping the interval to at least 1 keeps the SQL division by bucketNs from being zero.
        // With an interval of 1000, points at 1200, 1800 and 2100 fall into buckets 1, 1 and 2, so
        // 1200 and 2100 are kept.
        val bucketNs = maxOf(1, request.samplingIntervalNs)
        val sql = """
      WITH points AS (${pointsSql(request.range)}),
      bucket_starts AS (SELECT MIN(ts) AS ts FROM points GROUP BY ts / $bucketNs)
      SELECT p.id AS id, p.ts AS ts
      FROM points p
      JOIN bucket_starts b USING (ts)
      ORDER BY ts ASC
      """.trimIndent()
        // Rows come back as id and ts columns, which parsePoints reads in that order.
        return transform(qe.query(sql)) { result -> Data(request, parsePoints(result)) }
    }

    /**
     * The id is first resolved to its timestamp under the same process filter, and an unknown id
     * yields an empty selection.
     */
    override fun getSlice(id: Long): ListenableFuture<Snapshots> {
        val sql = """
      SELECT s.ts AS ts
      FROM slice s
      ${VulkanMemoryAllocations.processJoinSql(process.upid)}
      WHERE s.id = $id AND s.name = 'VulkanMemoryAllocation'
        ${VulkanMemoryAllocations.processFilterSql(process.upid)}
      """.trimIndent()
        return transformAsync(qe.query(sql)) { result ->
            if (result.numRows == 0) {
                immediateFuture(Snapshots(emptyList(), upid = process.upid))
            } else {
                val ts = result.getLong(0, 0)
                // All points at that timestamp are reloaded. Because pointsSql takes MIN(s.id) per
                // timestamp, the returned point id can differ from the requested id when slices
                // share a timestamp.
                getSlices(TimeSpan(ts, ts), 0, 0)
            }
        }
    }

    override fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int): ListenableFuture<Snapshots> {
        // Both ends of the range are inclusive.
        val sql = pointsSql(range) + "\nORDER BY ts ASC"
        return transformAsync(qe.query(sql)) { result -> withSnapshot(parsePoints(result)) }
    }

    /** SQL selecting one point per timestamp of "VulkanMemoryAllocation" slices within [range]. */
    private fun pointsSql(range: TimeSpan): String = """
    SELECT MIN(s.id) AS id, s.ts AS ts
    FROM slice s
    ${VulkanMemoryAllocations.processJoinSql(process.upid)}
    WHERE s.name = 'VulkanMemoryAllocation'
      ${VulkanMemoryAllocations.processFilterSql(process.upid)}
      AND s.ts >= ${range.startNs} AND s.ts <= ${range.endNs}
    GROUP BY s.ts
    """.trimIndent()

    /** Attaches a memory snapshot built at the latest point in [points]. */
    private fun withSnapshot(points: List<Point>): ListenableFuture<Snapshots> {
        // Empty input skips the snapshot query entirely.
        if (points.isEmpty()) return immediateFuture(Snapshots(points, upid = process.upid))
        // minBy and maxBy find the extremes without relying on the row order.
        val first = points.minBy { it.timestampNs }
        val last = points.maxBy { it.timestampNs }
        // The time just before the earliest point is passed to querySnapshot along with the latest
        // timestamp.
        val beforeNs = first.timestampNs - 1
        return transform(
            VulkanMemoryAllocations.querySnapshot(qe, last.timestampNs, process.upid, beforeNs),
        ) { snapshot -> Snapshots(points, snapshot, process.upid) }
    }

    companion object {
        /**
         * Column 0 is read as the id and column 1 as the timestamp, matching the SELECT order of
         * every query here.
         */
        private fun parsePoints(result: QueryEngine.Result): List<Point> =
            (0 until result.numRows).map { row -> Point(result.getLong(row, 0), result.getLong(row, 1)) }

        /**
         * Shared as the title of every Snapshots selection.
         */
        const val TRACK_TITLE = "Vulkan Memory Snapshot"

        /**
         * This prefix is joined with the process upid to form the track id.
         */
        @VisibleForTesting
        const val TRACK_ID_PREFIX = "proc_vulkan_mem_snapshot_"
    }
}
