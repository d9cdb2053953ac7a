package com.android.studio.ml.aida

import aida.io.grpc.stub.StreamObserver
import com.android.studio.ml.completion.SmlInlineCompletionProviderFlags
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RegisterClientEventResponse
import com.intellij.openapi.diagnostic.Logger

/** Holds Aida metrics utilities. */
object AidaMetrics {
  val logger = Logger.getInstance(AidaMetrics::class.java)

  /**
   * Sends a [RegisterClientEventRequest] through the AIDA event service async stub.
   *
   * @param request The event request to send.
   */
  fun sendRegisterClientEventRequest(request: RegisterClientEventRequest) {
    // Callers must check opt-in first. A call made without opt-in is logged as an error and
    // nothing is sent.
    if (!isAnalyticsOptedIn()) {
      logger.error(
        "sendRegisterClientEventRequest should never be called when user hasn't opted in to sending analytics."
      )
      return
    }
    // Fire-and-forget: the response is ignored, and failures are only logged as warnings, never
    // passed back to the caller.
    AidaEndpoint.getInstance()
      .eventServiceAsyncStub
      .registerClientEvent(
        request,
        object : StreamObserver<RegisterClientEventResponse> {
          override fun onNext(value: RegisterClientEventResponse) {}

          override fun onError(t: Throwable) {
            logger.warn(t)
          }

          override fun onCompleted() {}
        },
      )
  }

  /** Returns `true` if analytics are opted in and CES telemetry is enabled. */
  fun isAidaAnalyticsEnabled(): Boolean =
    isAnalyticsOptedIn() && SmlInlineCompletionProviderFlags.isCesTelemetryEnabled()
}
