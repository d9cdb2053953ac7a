/*
 * Loads a Perfetto trace through the model and shows it as a trace component, recording timing and
 * outcome in the analytics session. doLoad starts the model's load on a background executor. The
 * model then reports progress, failure or the loaded data through the listener from
 * createListener, and dispose cancels the model.
 */
package com.android.tools.sherlock.common.system.views.perfetto

import com.android.tools.sherlock.common.analytics.TraceLoadAnalyticsSession
import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.common.LoadableView
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.openapi.diagnostic.Logger

/**
 * A loadable view that loads a Perfetto capture and then presents it to the user as a trace
 * component.
 */
class LoadablePerfettoCaptureView(
  private val perfettoModel: PerfettoModel,
  parentView: ParentView,
  private val config: PerfettoViewConfig,
  private val session: TraceLoadAnalyticsSession,
) : LoadableView<PerfettoModel.Listener>(perfettoModel, parentView) {
  override val loadableName = "Perfetto capture data"

  companion object {
    private val LOG = Logger.getInstance(LoadablePerfettoCaptureView::class.java)
  }

  /**
   * Each callback forwards to the base view: progress goes to the loading status, a failure
   * becomes a logged error message, and loaded data becomes the result.
   */
  public override fun createListener(): PerfettoModel.Listener {
    return object : PerfettoModel.Listener {
      override fun onPerfettoLoadingStatus(status: String, progress: Double) {
        this@LoadablePerfettoCaptureView.updateLoadingStatus(status, progress)
      }

      override fun onFailure(t: Throwable) {
        LOG.warn("Error loading $loadableName", t)
        setError("Error loading $loadableName: '$t'", t)
      }

      override fun onPerfettoLoaded(result: PerfettoModel.Data) {
        LOG.info("High level trace data loaded")
        // The duration is read before setResult, so it does not include any work done inside
        // setResult.
        val duration: Long = getCurrentLoadDurationMs()
        session.setOverviewDataLoadingDuration(duration)
        session.logSuccess(result)
        setResult { TraceComponent(PerfettoTraceState(result), config) }
      }
    }
  }

  override fun onLoadFailed(durationMs: Long, errorMessage: String, t: Throwable?) {
    session.setOverviewDataLoadingDuration(durationMs)
    session.logFailure(t, SherlockEvent.PerfettoTraceLoadedMetadata.TraceLoadStatus.TRACE_LOAD_STATUS_UNKNOWN)
  }

  override fun doLoad() {
    // The load runs on the shared scheduler executor so the calling thread is not held up while
    // the trace loads. The returned future is not kept, so cancelling goes through
    // perfettoModel.cancel in dispose.
    val unused = Scheduler.EXECUTOR.submit {
      perfettoModel.loadPerfettoTrace()
    }
  }

  override fun dispose() {
    super.dispose()

    perfettoModel.cancel()
  }
}
