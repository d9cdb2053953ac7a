/*
 * Loads a capture file off the UI thread through CaptureModel, then hands the loaded capture to a
 * Perfetto view that continues loading. The base load() registers the listener from createListener
 * before calling doLoad, which submits parsing to Scheduler.EXECUTOR. The model's callbacks then
 * go to setLoadableResult or setError. Parse time and failures reach the analytics session through
 * onLoadCompleted and onLoadFailed, which receive milliseconds elapsed since load started.
 */
package com.android.tools.sherlock.common.system.views.capture

import com.android.tools.sherlock.common.analytics.TraceLoadAnalyticsSession
import com.android.tools.sherlock.common.system.models.CaptureModel
import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilderConfig
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.common.LoadableView
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.perfetto.LoadablePerfettoCaptureView
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoViewConfig
import com.google.gapid.proto.service.path.Path
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Obtains a [PerfettoModel] based on the loaded [Path.Capture] data. */
class LoadableCaptureView(
    private val project: Project,
    private val file: VirtualFile,
    private val captureModel: CaptureModel,
    private val client: Client,
    private val parentView: ParentView,
    private val config: PerfettoViewConfig,
    private val modelConfig: TrackBuilderConfig,
    /* Analytics. */
    private val session: TraceLoadAnalyticsSession
) : LoadableView<CaptureModel.Listener>(captureModel, parentView) {
  override val loadableName = "Capture"

  companion object {
    private val LOG = Logger.getInstance(LoadableCaptureView::class.java)
  }

  override fun onLoadCompleted(durationMs: Long) {
    session.setCaptureParsingDuration(durationMs)
  }

  override fun onLoadFailed(durationMs: Long, errorMessage: String, t: Throwable?) {
    session.setCaptureParsingDuration(durationMs)
    // Records the parse time as on success, then logs the failure with an unknown load status;
    // setError ensures this runs at most once per view.
    session.logFailure(t, SherlockEvent.PerfettoTraceLoadedMetadata.TraceLoadStatus.TRACE_LOAD_STATUS_UNKNOWN)
  }

  override fun createListener() =
      object : CaptureModel.Listener {
        override fun onCaptureLoaded(capture: Path.Capture) {
          LOG.info("Capture data has been loaded")

          val perfettoModel = PerfettoModel(project, capture, client, file, modelConfig)
          // The supplier runs later on the UI thread, where the Perfetto view becomes the parent's
          // content and its own load() starts, reusing this session.
          setLoadableResult { LoadablePerfettoCaptureView(perfettoModel, parentView, config, session) }
        }

        override fun onFailure(t: Throwable) {
          // Only the first error is shown; setError drops later ones.
          setError("Error loading $loadableName: '$t'", t)
        }
      }

  override fun doLoad() {
    Scheduler.EXECUTOR.submit {
      val file = file.toNioPath().toFile()
      captureModel.loadCapture(file)
    }
  }
}
