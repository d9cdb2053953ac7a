/*
 * Loads a trace processor RPC client for a trace file and then hands off to a capture view. doLoad
 * reads the file size into the analytics session and asks clientModel to load the client on
 * Scheduler.EXECUTOR. The model reports back through the listener from createListener. A loaded
 * client becomes a CaptureModel and LoadableCaptureView via setLoadableResult; failures and server
 * exits become errors, and status events update the loading text. The same analytics session
 * records timing here and is passed on to the capture view.
 */
package com.android.tools.sherlock.common.system.views.server

import com.android.tools.sherlock.common.analytics.DefaultTraceLoadAnalyticsSession
import com.android.tools.sherlock.common.analytics.TraceLoadAnalyticsSession
import com.android.tools.sherlock.common.system.models.CaptureModel
import com.android.tools.sherlock.common.system.models.ClientModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilderConfig
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess.TraceProcessorServerStatus
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.capture.LoadableCaptureView
import com.android.tools.sherlock.common.system.views.common.LoadableView
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoViewConfig
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * A loadable view for the perfetto trace view that is backed by Perfetto Server Client.
 */
@Suppress("UnstableApiUsage")
class LoadableClientView(
  private val project: Project,
  private val owner: Disposable,
  private val clientModel: ClientModel,
  private val parentView: ParentView,
  private val file: VirtualFile,
  private val config: PerfettoViewConfig,
  private val trackBuilderConfig: TrackBuilderConfig,
  private val session: TraceLoadAnalyticsSession = DefaultTraceLoadAnalyticsSession(),
) : LoadableView<ClientModel.Listener>(clientModel, parentView) {
  override val loadableName: String = "Trace Processor RPC Client"

  override fun onLoadCompleted(durationMs: Long) {
    // Load time is written into the shared session, which LoadableCaptureView later receives, so
    // one analytics record covers both stages.
    session.rpcClientInitDuration = durationMs
  }

  override fun onLoadFailed(durationMs: Long, errorMessage: String, t: Throwable?) {
    session.rpcClientInitDuration = durationMs
    // Every failure here is logged with the server-unavailable status, whatever the throwable was.
    session.logFailure(
      t,
      SherlockEvent.PerfettoTraceLoadedMetadata.TraceLoadStatus.TRACE_LOAD_STATUS_SERVER_UNAVAILABLE,
    )
  }

  override fun createListener(): ClientModel.Listener =
    object : ClientModel.Listener {
      override fun onClientLoaded(client: Client) {
        val captureModel = CaptureModel(client)
        // The capture view gets the same session object, so its later metrics join this record.
        setLoadableResult {
          LoadableCaptureView(
            project,
            file,
            captureModel,
            client,
            parentView,
            config,
            trackBuilderConfig,
            session,
          )
        }
      }

      override fun onFailure(t: Throwable) {
        // If the throwable has no message, the Kotlin string template inserts the text "null".
        val errorMessage = "Failed to set up server and/or retrieve client, error: ${t.message}"
        setError(errorMessage, t)
      }

      override fun onStatus(status: TraceProcessorServerStatus) {
        // Each of the two listed statuses shows its own message as the loading text.
        when (status) {
          TraceProcessorServerStatus.ATTEMPTING_SERVER_START -> updateLoadingStatus(status.message)
          TraceProcessorServerStatus.SERVER_STARTED -> updateLoadingStatus(status.message)
        }
      }

      override fun onServerExit(code: Int) {
        val message = "Server exited with code $code"
        // Before loading finishes, a server exit fails the load itself. Afterwards the client
        // already belongs to the capture view, so an error view is shown instead.
        if (!clientModel.isLoaded) {
          setError(message)
        } else {
          showErrorView(message)
        }
      }
    }

  override fun doLoad() {
    // Both the file length read and the client load run on the executor rather than the caller's
    // thread.
    Scheduler.EXECUTOR.submit {
      session.traceFileSizeBytes = file.length
      clientModel.loadClient(owner, file)
    }
  }
}
