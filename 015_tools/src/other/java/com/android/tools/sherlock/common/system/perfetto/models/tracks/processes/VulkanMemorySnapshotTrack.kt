/*
 * Builds a per-process track with one marker for each distinct timestamp of
 * `VulkanMemoryAllocation` slices, and turns marker picks into a `Snapshots` selection.
 * `pointsSql` is the shared query that `computeData` and `getSlices` both build on. `computeData`
 * thins its points to one per sampling bucket for drawing. `getSlice` maps a slice id to its
 * timestamp and then calls `getSlices` over that single instant. `getSlices` lists the points and,
 * through `withSnapshot`, loads the memory snapshot at the latest one.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes.VulkanMemorySnapshotSelectionView
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Component
import org.jetbrains.annotations.VisibleForTesting

/**
 * Shows Vulkan memory snapshots of a process, one marker per timestamp of
 * `VulkanMemoryAllocation` slices. Selecting markers loads the snapshot at the
 * latest selected instant.
 */
class VulkanMemorySnapshotTrack(qe: QueryEngine, val process: ProcessInfo) :
  Track.WithQueryEngine<VulkanMemorySnapshotTrack.Data>(qe, TRACK_ID_PREFIX + process.upid),
  SliceTrack<VulkanMemorySnapshotTrack.Snapshots> {

  class Data(request: Track.DataRequest, val points: List<Point>) : Track.Data(request)

  data class Point(val id: Long, val timestampNs: Long)

  class Snapshots(
    val points: List<Point>,
    // Snapshot at the latest of the points; null means it hasn't been loaded.
    val snapshot: VulkanMemoryAllocations.Snapshot? = null,
  ) : Selection<Snapshots> {
    override fun getTitle() = TRACK_TITLE

    override fun getCount() = points.size

    override fun isEmpty() = points.isEmpty()

    override fun getTimeRange(): TimeSpan {
      // With no points there is no min or max, so an empty selection reports `TimeSpan.ZERO`.
      if (points.isEmpty()) return TimeSpan.ZERO
      return TimeSpan(points.minOf { it.timestampNs }, points.maxOf { it.timestampNs })
    }

    override fun buildUi(state: PerfettoTraceState): Component? =
      if (isEmpty()) null else VulkanMemorySnapshotSelectionView(state, this)

    override fun contains(key: Long) = points.any { it.id == key }

    /**
     * Points are deduplicated by id. For example, this {1,2} and other {2,3} merge to {1,2,3}, and
     * the snapshot becomes null because neither side covers all three. If other is {2}, the merge
     * stays {1,2} and this snapshot is kept.
     */
    override fun combine(other: Snapshots): Snapshots {
      if (points.isEmpty()) return other
      if (other.points.isEmpty()) return this
      val newPoints = other.points.filterNot { contains(it.id) }
      val mergedPoints = if (newPoints.isEmpty()) points else points + newPoints
      // A loaded snapshot is only reused when one side already covers all merged points.
      val mergedSnapshot =
        when {
          snapshot != null && mergedPoints.size == points.size -> snapshot
          // Equal sizes mean every point of this is already in other, so other is returned whole,
          // keeping its point order.
          other.snapshot != null && mergedPoints.size == other.points.size -> return other
          else -> null
        }
      return Snapshots(mergedPoints, mergedSnapshot)
    }
  }

  override val managedTrackIds = emptySet<Long>()

  override fun getTraceData(): TrackTraceData =
    TrackTraceData.ofTrackIds(managedTrackIds, upid = process.upid)

  override fun getSelectionType() = Selection.Kind.memorySnapshot

  override fun initialize(): ListenableFuture<*> = Futures.immediateFuture(null)

  override fun computeData(request: Track.DataRequest): ListenableFuture<Data> {
    // Keep only the first point of each sampling bucket.
    val bucketSizeNs = request.samplingIntervalNs.coerceAtLeast(1)
    // Timestamps are grouped by integer division. With a bucket of 10, points at 3, 7 and 12 fall
    // in buckets 0, 0 and 1, so 3 and 12 are kept.
    val sql =
      """
      WITH points AS (${pointsSql(request.range)}),
      bucket_starts AS (SELECT MIN(ts) AS ts FROM points GROUP BY ts / $bucketSizeNs)
      SELECT p.id AS id, p.ts AS ts
      FROM points p
      JOIN bucket_starts b USING (ts)
      ORDER BY ts ASC
      """
        .trimIndent()
    return MoreFutures.transform(qe.query(sql)) { Data(request, parsePoints(it)) }
  }

  override fun getSlice(id: Long): ListenableFuture<Snapshots> {
    val sql =
      """
      SELECT s.ts AS ts
      FROM slice s
      ${VulkanMemoryAllocations.processJoinSql(process.upid)}
      WHERE s.id = $id AND s.name = 'VulkanMemoryAllocation'
        ${VulkanMemoryAllocations.processFilterSql(process.upid)}
      """
        .trimIndent()
    return MoreFutures.transformAsync(qe.query(sql)) {
      // A slice id that doesn't match this process's allocation slices yields an empty selection,
      // not a failed future.
      if (it.numRows == 0) {
        Futures.immediateFuture(Snapshots(emptyList()))
      } else {
        val ts = it.getLong(0, 0)
        // A zero-width range picks up every point at that instant and loads its snapshot. The
        // depth arguments aren't used by `getSlices`.
        getSlices(TimeSpan(ts, ts), 0, 0)
      }
    }
  }

  override fun getSlices(
    range: TimeSpan,
    minDepth: Int,
    maxDepth: Int,
  ): ListenableFuture<Snapshots> {
    val sql = "${pointsSql(range)}\nORDER BY ts ASC"
    return MoreFutures.transformAsync(qe.query(sql)) { withSnapshot(parsePoints(it)) }
  }

  /**
   * Grouping by `ts` collapses slices that share a timestamp into one point with the smallest id.
   * Both range ends are inclusive.
   */
  private fun pointsSql(range: TimeSpan): String =
    """
    SELECT MIN(s.id) AS id, s.ts AS ts
    FROM slice s
    ${VulkanMemoryAllocations.processJoinSql(process.upid)}
    WHERE s.name = 'VulkanMemoryAllocation'
      ${VulkanMemoryAllocations.processFilterSql(process.upid)}
      AND s.ts >= ${range.startNs} AND s.ts <= ${range.endNs}
    GROUP BY s.ts
    """
      .trimIndent()

  private fun withSnapshot(points: List<Point>): ListenableFuture<Snapshots> {
    // An empty list skips the snapshot query.
    if (points.isEmpty()) return Futures.immediateFuture(Snapshots(points))
    // The snapshot is taken at the latest point, whatever the list order.
    val last = points.maxBy { it.timestampNs }
    return MoreFutures.transform(
      VulkanMemoryAllocations.querySnapshot(qe, last.timestampNs, process.upid)
    ) {
      Snapshots(points, it)
    }
  }

  companion object {
    const val TRACK_TITLE = "Vulkan Memory Snapshot"

    @VisibleForTesting const val TRACK_ID_PREFIX = "proc_vulkan_mem_snapshot_"

    /**
     * Column 0 is read as the id and column 1 as the timestamp, so both queries must select `id`
     * before `ts`.
     */
    private fun parsePoints(result: QueryEngine.Result): List<Point> =
      (0 until result.numRows).map { Point(result.getLong(it, 0), result.getLong(it, 1)) }
  }
}
