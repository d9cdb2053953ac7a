package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.google.common.util.concurrent.ListenableFuture
import kotlin.time.Duration.Companion.microseconds
import org.jetbrains.annotations.VisibleForTesting

class Window
private constructor(
  /** Starting bound of the realized window */
  val startNs: Long,

  /** Ending bound of the realized window */
  val endNs: Long,

  /** Whether or not the window is considered "quantized" */
  val isQuantized: Boolean,

  /** How large each window bucket is in nanoseconds */
  val bucketDurationNs: Long,
) {
  /**
   * Realizes the window by creating a table backing it.
   *
   * @param qe [QueryEngine] to provide the queries to
   * @param tableName name of the table to place the window
   * @return [ListenableFuture] with the result of this window operation
   */
  fun recreateWindow(qe: QueryEngine, tableName: String): ListenableFuture<QueryEngine.Result> =
    qe.queries(
      QueryEngineImpl.dropTable(tableName),
      QueryEngineImpl.createWindow(
        tableName,
        startNs,
        kotlin.math.max(1, endNs - startNs),
        bucketDurationNs,
      ),
    )

  /** Gets the range of this window */
  val range
    get() = TimeSpan(startNs, endNs)

  // Only valid for quantized windows. Otherwise bucketDurationNs is 0 and the division fails.
  val numberOfBuckets: Int
    get() {
      assert(isQuantized)
      // Ceiling division, e.g. start 1000, end 3500, bucket 1000 gives (2500 + 999) / 1000 = 3
      // buckets.
      return (((endNs - startNs) + bucketDurationNs - 1) / bucketDurationNs).toInt()
    }

  companion object {
    /** If the sampling interval is less than this cutoff, then we will not quantize. */
    @VisibleForTesting val SAMPLING_INTERVAL_QUANTIZE_CUTOFF = 80.microseconds

    fun compute(request: Track.DataRequest, bucketSizePx: Int): Window {
      // The cutoff is 80,000 ns. Finer sampling keeps the raw range with no buckets.
      return if (request.samplingIntervalNs < SAMPLING_INTERVAL_QUANTIZE_CUTOFF.inWholeNanoseconds)
        compute(request)
      else quantized(request, bucketSizePx)
    }

    internal fun compute(request: Track.DataRequest): Window {
      return Window(
        request.range.startNs,
        request.range.endNs,
        false,
        0,
      )
    }

    internal fun quantized(request: Track.DataRequest, bucketSizePx: Int): Window {
      // We quantize the bucket duration to even multiples of the sampling interval to make the
      // numbers nicer.
      val bucketDuration = request.samplingIntervalNs * bucketSizePx
      // Floors the start to a bucket boundary. For example, sampling 100,000 ns × 4 px = 400,000
      // ns, so a start of 1,050,000 becomes 800,000. The end is not rounded, so the last bucket
      // may be partial.
      val bucketStart = request.range.startNs / bucketDuration * bucketDuration

      return Window(
        bucketStart,
        request.range.endNs,
        true,
        bucketDuration,
      )
    }
  }
}
