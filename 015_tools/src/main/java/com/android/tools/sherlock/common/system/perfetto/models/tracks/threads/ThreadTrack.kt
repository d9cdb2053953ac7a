/*
 * Draws one of a thread's tracks and hands each data request to a [ThreadSliceDataHandler] built
 * for the same track id. That handler merges slices narrower than the sampling interval. The trace
 * data names this track and also the thread's utid and upid. [StateSlices] is a separate selection
 * built from `thread_state` rows read in the [StateSlices.COLUMNS] order. Its lists are parallel,
 * and combining two selections keeps each id once.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.threads

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadState
import com.android.tools.sherlock.common.system.perfetto.models.ThreadTrackInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.threads.ThreadSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.threads.ThreadStateSlicesSelectionView
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Component

/** The slices of one of a thread's tracks, drawn one row per depth. */
class ThreadTrack(qe: QueryEngine, val thread: ThreadInfo, val trackInfo: ThreadTrackInfo) :
  MipmappedSliceTrack<SliceDataHandler.Data>(qe, "thread_${thread.utid}_${trackInfo.trackId}") {

  val title: String
    get() = thread.getTrackDisplay(trackInfo)

  /** The number of slice rows. */
  val maxDepth: Int
    get() = trackInfo.maxSliceDepth

  /**
   * Built with the same track id as [managedTrackIds], so the data drawn and the track ids claimed
   * stay in step.
   */
  override val sliceDataHandler = ThreadSliceDataHandler(qe, trackInfo.trackId, thread)

  override val managedTrackIds: Set<Long>
    get() = setOf(trackInfo.trackId)

  /**
   * Carries the thread's utid and upid along with the track id.
   */
  override val traceData: TrackTraceData
    get() = TrackTraceData.ofTrackIds(managedTrackIds, utid = thread.utid, upid = thread.upid)

  override val selectionType: Selection.Kind
    get() = Selection.Kind.thread

  /**
   * Merging and the one-slice-per-pixel limit happen in the handler.
   */
  override fun computeData(request: Track.DataRequest): ListenableFuture<SliceDataHandler.Data> =
    sliceDataHandler.computeData(request)

  /** The scheduling states of threads (rows of `thread_state`): running, runnable, sleeping... */
  class StateSlices(result: QueryEngine.Result) : Selection<StateSlices> {
    // Entry i of every list below describes the same row.
    val ids = mutableListOf<Long>()
    val utids = mutableListOf<Long>()
    val startsNs = mutableListOf<Long>()
    val durationsNs = mutableListOf<Long>()

    /** The duration as recorded; -1 for a state that did not end. */
    val originalDurNs = mutableListOf<Long>()
    val states = mutableListOf<ThreadState?>()

    init {
      // Columns are read by position: 0 id, 1 utid, 2 ts, 3 dur, 4 state, the order of [COLUMNS].
      // A query selecting them in another order would fill the wrong lists.
      result.forEachRow { _, row ->
        ids.add(row.getLong(0))
        utids.add(row.getLong(1))
        startsNs.add(row.getLong(2))
        durationsNs.add(row.getLong(3))
        // Fills it from the same column as [durationsNs], so the two lists start out equal.
        originalDurNs.add(row.getLong(3))
        states.add(ThreadState.of(row.getString(4)))
      }
    }

    override val title: String
      get() = "Thread states"

    override val count: Int
      get() = ids.size

    override fun isEmpty(): Boolean = ids.isEmpty()

    // A linear scan of the id list.
    override fun contains(key: Long): Boolean = key in ids

    // When neither side is empty, a new selection starts from an empty result. This side's rows
    // are added first, then the other's whose id is not yet present. For ids [1, 2] and [2, 3] the
    // result is [1, 2, 3], with row 2 taken from this side.
    override fun combine(other: StateSlices): StateSlices {
      if (other.isEmpty()) return this
      if (isEmpty()) return other
      val combined = StateSlices(QueryEngine.Result.EMPTY)
      for (source in listOf(this, other)) {
        for (i in source.ids.indices) {
          if (source.ids[i] in combined.ids) continue
          combined.ids.add(source.ids[i])
          combined.utids.add(source.utids[i])
          combined.startsNs.add(source.startsNs[i])
          combined.durationsNs.add(source.durationsNs[i])
          combined.originalDurNs.add(source.originalDurNs[i])
          combined.states.add(source.states[i])
        }
      }
      return combined
    }

    // A negative duration counts as 0. Starts 100 and 200 with durations 50 and -1 give 100 to
    // max(150, 200) = 200.
    override val timeRange: TimeSpan
      get() =
        if (isEmpty()) TimeSpan.ZERO
        else TimeSpan(startsNs.min(), ids.indices.maxOf { startsNs[it] + maxOf(durationsNs[it], 0) })

    // Null for an empty selection, so there is no view to show.
    override fun buildUi(state: PerfettoTraceState): Component? = if (isEmpty()) null else ThreadStateSlicesSelectionView(state, this)

    // Callers put this list into their SELECT so the rows match the positions that `init` reads.
    companion object {
      /** The columns [StateSlices] reads, in its order. */
      const val COLUMNS = "id, utid, ts, dur, state"
    }
  }
}
