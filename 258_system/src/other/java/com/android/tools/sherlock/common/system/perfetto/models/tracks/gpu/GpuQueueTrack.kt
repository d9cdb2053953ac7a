/*
 * Stacks several GPU queues into one slice track, shifting each queue's slices down by a row
 * offset so that the queues occupy consecutive, non-overlapping depth bands. The offset map is
 * built once at construction. It is shared with the slice data handler that computes the displayed
 * data, and resolveDepth applies the same offsets to a single slice looked up in gpu_slice. The
 * track id comes from the first queue, so an empty queue list fails at construction.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDepthResolver
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.gpu.GpuQueueSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture
import org.jetbrains.annotations.VisibleForTesting

@StabilityInferred(parameters = 0)
class GpuQueueTrack(qe: QueryEngine, private val queues: List<GpuInfo.GpuEvent.Queue>) :
  MipmappedSliceTrack<GpuQueueSliceDataHandler.Data>(qe, "$GPU_QUEUE_TRACK_ID_PREFIX${queues.first().trackId}"), SliceDepthResolver {

  companion object {
    @VisibleForTesting
    const val GPU_QUEUE_TRACK_ID_PREFIX = "gpu_queue_"
  }

  /**
   * Each queue reserves at least one row even when its maxDepth is zero, so maxDepths 2, 0, 3 give
   * offsets 0, 2, 3.
   */
  private val trackIdOffsets: Map<Long, Int> = buildMap {
    var currentOffset = 0
    queues.forEach { queue ->
      this[queue.trackId] = currentOffset
      currentOffset += queue.maxDepth.coerceAtLeast(1)
    }
  }

  /**
   * Offsets rise with each queue, so the largest is the last queue's; with maxDepths 2, 0, 3 this
   * gives 3 + 3 - 1 = 5.
   */
  val maxDepth: Int =
      (trackIdOffsets.values.maxOrNull() ?: 0) + queues.last().maxDepth.coerceAtLeast(1) - 1

  private val trackIds = queues.map { it.trackId }
  private val sliceDataHandler = GpuQueueSliceDataHandler(qe, trackIdOffsets)

  override fun getSliceDataHandler(): GpuQueueSliceDataHandler = sliceDataHandler

  override fun getManagedTrackIds(): Set<Long> = trackIds.toSet()

  override fun getSelectionType(): Selection.Kind = Selection.Kind.gpu

  override fun computeData(request: Track.DataRequest): ListenableFuture<GpuQueueSliceDataHandler.Data> = getSliceDataHandler().computeData(request)

  /**
   * Returns 0 when no slice has this id, and adds no offset when the slice's track id is not one
   * of this track's queues.
   */
  override fun resolveDepth(sliceId: Long): ListenableFuture<Int> {
    val sql = "SELECT track_id, depth FROM gpu_slice WHERE id = $sliceId"
    return MoreFutures.transform(qe.query(sql)) { result ->
      if (result.numRows == 0) {
        return@transform 0
      }
      val trackId = result.getLong(0, 0)
      val depth = result.getLong(0, 1).toInt()
      val offset = trackIdOffsets[trackId] ?: 0
      return@transform offset + depth
    }
  }
}
