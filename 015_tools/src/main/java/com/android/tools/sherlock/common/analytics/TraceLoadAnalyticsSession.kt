/*
 * Gathers the figures of one trace load and sends them as a single analytics event. Callers assign
 * the file size and client start time directly and the parsing and overview times through the
 * setters, in any order, then end with logSuccess or logFailure. The default session reads
 * whatever has been set at that moment, so any figure never set goes out as 0.
 */
package com.android.tools.sherlock.common.analytics

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.google.wireless.android.sdk.stats.SherlockEvent.PerfettoTraceLoadedMetadata.TraceLoadStatus

/** Collects the timings of one trace load (client start, capture parsing, overview data) and logs its outcome once. */
interface TraceLoadAnalyticsSession {
  var traceFileSizeBytes: Long
  var rpcClientInitDuration: Long

  fun setCaptureParsingDuration(durationMs: Long)

  fun setOverviewDataLoadingDuration(durationMs: Long)

  fun logSuccess(data: PerfettoModel.Data)

  fun logFailure(t: Throwable?, status: TraceLoadStatus)
}

/** Logs the load as a [SherlockEvent.Type.PERFETTO_TRACE_LOADED] event. */
class DefaultTraceLoadAnalyticsSession : TraceLoadAnalyticsSession {
  override var traceFileSizeBytes = 0L
  override var rpcClientInitDuration = 0L
  private var captureParsingDuration = 0L
  private var overviewDataLoadingDuration = 0L

  override fun setCaptureParsingDuration(durationMs: Long) {
    captureParsingDuration = durationMs
  }

  override fun setOverviewDataLoadingDuration(durationMs: Long) {
    overviewDataLoadingDuration = durationMs
  }

  /**
   * The loaded data is not read; a success carries the same four figures as a failure, and only
   * the status differs.
   */
  override fun logSuccess(data: PerfettoModel.Data) = log(TraceLoadStatus.TRACE_LOAD_STATUS_SUCCESS)

  /**
   * The throwable is not recorded; only the status the caller picked reaches the event.
   */
  override fun logFailure(t: Throwable?, status: TraceLoadStatus) = log(status)

  /**
   * Each call sends a new event, so calling logSuccess and logFailure, or either one twice,
   * reports the same load more than once.
   */
  private fun log(status: TraceLoadStatus) {
    SherlockAnalytics.sherlockEvent(SherlockEvent.Type.PERFETTO_TRACE_LOADED)
      .setPerfettoTraceLoadedMetadata(
        SherlockEvent.PerfettoTraceLoadedMetadata.newBuilder()
          .setStatus(status)
          .setTraceFileSizeBytes(traceFileSizeBytes)
          .setRpcClientInitDurationMs(rpcClientInitDuration)
          .setCaptureParsingDurationMs(captureParsingDuration)
          .setOverviewDataLoadingDurationMs(overviewDataLoadingDuration)
      )
      .log()
  }
}
