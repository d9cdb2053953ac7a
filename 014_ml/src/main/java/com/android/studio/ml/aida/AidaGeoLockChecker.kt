package com.android.studio.ml.aida

import aida.io.grpc.Status
import aida.io.grpc.StatusRuntimeException
import com.android.studio.ml.GeolocationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.RequestMetadata
import com.google.labs.aida.proto.UserTier
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeUnit

/** Sends a dummy request to Gemini Service to check geo-lock status. */
class AidaGeoLockChecker(private val endpoint: AidaEndpoint = AidaEndpoint.getInstance()) {
  private val logger = Logger.getInstance(AidaGeoLockChecker::class.java)

  /**
   * Sends a dummy request to Gemini Service to check geo-lock status. Blocks until the request
   * completes or its deadline expires.
   *
   * @return Returns true if the service is geo-locked, false otherwise.
   */
  fun isGeoLocked(): Boolean =
    runCatching {
        // The deadline bounds how long this blocking call can stall the caller. Expiry fails the
        // call, which is then reported as not geo-locked.
        endpoint.blockingStub
          .withDeadlineAfter(GEOLOCK_RPC_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .completeCode(geoLockCompletionRequest())
        logger.info("No geo-lock detected for Studio Bot")
      }
      .onSuccess {
        MetricsReporter.instance
          .logGeolocationEvent(GeolocationEvent.Succeeded("com.android.studio.ml.AidaModel"))
      }
      .onFailure { error ->
        val status = (error as? StatusRuntimeException)?.status
        MetricsReporter.instance
          .logGeolocationEvent(GeolocationEvent.Failed("com.android.studio.ml.AidaModel", status))
        // Only PERMISSION_DENIED counts as geo-locked. Every other failure returns false.
        when (status?.code) {
          Status.Code.PERMISSION_DENIED -> {
            logger.warn("Geo-lock detected for Studio Bot")
            // Both branches return from isGeoLocked itself. The trailing isFailure is therefore
            // reached only after success, where it yields false.
            return true
          }
          else -> {
            logger.info("No geo-lock detected for Studio Bot, but check failed", error)
            return false
          }
        }
      }
      .isFailure

  /**
   * Simple request with a valid prompt and mime type. Feed to the `completeCode` API to check the
   * Geo-lock status.
   */
  private fun geoLockCompletionRequest(): CompletionRequest {
    // The reply is never read. Only success or the failure status matters.
    val prompt = "fun greet(user: String) {"
    val completionRequest =
      AidaProtoUtils.completionRequest(
        request =
          SmlCodeCompletionRequest(
            prompt = prompt,
            suffix = "",
            language = "",
            mimeType = MimeType.KOTLIN,
            isUserRequest = true,
            localContextFiles = emptyList(),
          ),
        sessionId = SessionIdProvider.getSessionId(),
      )
    // Only the user tier is changed to PROBER. The rest of the metadata stays as built for a
    // normal completion.
    val metadata =
      RequestMetadata.newBuilder(completionRequest.metadata).setUserTier(UserTier.PROBER).build()
    return CompletionRequest.newBuilder(completionRequest).setMetadata(metadata).build()
  }
}
