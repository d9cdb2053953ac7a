/*
 * Loads a Perfetto trace on a background executor and turns the outcome into the loading, error or
 * result content of the parent view. The model reports progress, failure and success through the
 * listener built by createListener. On success, the load duration and result are logged to the
 * analytics session before a TraceComponent is built from the loaded data. A failed load records
 * its duration and an unknown load status, and disposal cancels any loading still in progress.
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
 * A wrapper around LoadableView which will load the data dependencies for the [PerfettoModel].
 * Once those are loaded, a [TraceComponent] will be constructed, which allows the user to
 * interact with what is in a specific Perfetto trace
 */
class LoadablePerfettoCaptureView(
    private val perfettoModel: PerfettoModel,
    parentView: ParentView,
    private val config: PerfettoViewConfig,
    private val session: TraceLoadAnalyticsSession,
) : LoadableView<PerfettoModel.Listener>(perfettoModel, parentView) {
    override val loadableName: String = "Perfetto capture data"

    override fun createListener(): PerfettoModel.Listener = object : PerfettoModel.Listener {
        override fun onPerfettoLoadingStatus(status: String, progress: Double) {
            updateLoadingStatus(status, progress)
        }

        override fun onFailure(t: Throwable) {
            LOG.warn("Error loading $loadableName", t)
            setError("Error loading $loadableName: '$t'", t)
        }

        override fun onPerfettoLoaded(result: PerfettoModel.Data) {
            LOG.info("High level trace data loaded")

            // The duration is read when the data arrives and before the component is built, so
            // construction time is not counted.
            session.setOverviewDataLoadingDuration(currentLoadDurationMs)
            session.logSuccess(result)

            // Passes a factory rather than a finished component, so the base view decides when the
            // TraceComponent is created.
            setResult {
                TraceComponent(PerfettoTraceState(result), config)
            }
        }
    }

    override fun onLoadFailed(durationMs: Long, errorMessage: String, t: Throwable?) {
        session.setOverviewDataLoadingDuration(durationMs)
        session.logFailure(
            t,
            SherlockEvent.PerfettoTraceLoadedMetadata.TraceLoadStatus.TRACE_LOAD_STATUS_UNKNOWN,
        )
    }

    override fun doLoad() {
        // Submitting to the shared executor lets doLoad return at once; results come back only
        // through the listener callbacks.
        Scheduler.EXECUTOR.submit {
            perfettoModel.loadPerfettoTrace()
        }
    }

    companion object {
        private val LOG = Logger.getInstance(LoadablePerfettoCaptureView::class.java)
    }

    override fun dispose() {
        super.dispose()
        // The base view is disposed first, then the model is told to stop any pending trace load.
        perfettoModel.cancel()
    }
}
