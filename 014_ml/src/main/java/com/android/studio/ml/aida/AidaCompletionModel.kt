/*
 * Produces code completions by sending each request to a remote endpoint over gRPC and turning the
 * reply into scored samples. complete first checks an hourly rate limit, builds the proto request
 * with the session id, logs it, then turns the stub's asynchronous callback into a suspending wait
 * on a CompletableDeferred. A refused rate limit or a failed call yields the empty response, and a
 * failure also reports a metrics event. Samples are post-processed, and multi-line ones are
 * dropped unless the caret is on a blank line; logging shortens long text to a few characters at
 * each end.
 */
package com.android.studio.ml.aida

import aida.io.grpc.StatusRuntimeException
import aida.io.grpc.stub.StreamObserver
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.mimetype.MimeType
import com.android.tools.idea.studiobot.mimetype.isText
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.CompletionResponse
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred

/** The [CompletionModel] used by Android Studio. */
class AidaCompletionModel(
  completionsPerHour: Int,
  private val completionDeadline: Duration = COMPLETION_DEADLINE,
) : CompletionModel {
  private val logger = Logger.getInstance(AidaCompletionModel::class.java)

  /** Limits the rate of requests to the completion endpoint. */
  private val completionRateLimiter = HourlyRateLimiter(completionsPerHour)

  /**
   * Also tags the request-error metrics events sent from onError.
   */
  override val modelId: String =
    "com.android.studio.ml.AidaModel"

  /**
   * Any MIME type that isText accepts is offered for completion.
   */
  override fun isSupportedLanguage(mimeType: MimeType): Boolean = isText(mimeType)

  override suspend fun complete(req: SmlCodeCompletionRequest): SmlCodeCompletionResponse {
    // Only perform limited number of completion requests per hour.
    if (!completionRateLimiter.acquire()) {
      logger.warn("Exceeded rate limit")
      // The endpoint is not contacted when the limiter refuses.
      return SmlCodeCompletionResponse.EMPTY
    }

    val request = AidaProtoUtils.completionRequest(req, SessionIdProvider.sessionId)
    logCompletionRequest(request)

    // Convert the callback-based StreamObserver into a coroutine.
    val response = run {
      val deferred = CompletableDeferred<CompletionResponse?>()
      AidaEndpoint.instance.asyncStub.withDeadlineAfter(
        completionDeadline.inWholeMilliseconds,
        TimeUnit.MILLISECONDS,
        ).completeCode(
          request,
          object : StreamObserver<CompletionResponse> {
            override fun onNext(response: CompletionResponse) {
              // Only the first response counts: once the deferred is completed, later complete
              // calls return false and change nothing.
              deferred.complete(response)
            }

            override fun onError(t: Throwable) {
              // The status is null when the throwable is not a StatusRuntimeException; a failure
              // such as the deadline passing arrives here.
              val status = (t as? StatusRuntimeException)?.status
              MetricsReporter.instance.logCompletionEvent(CompletionEvent.CompletionRequestError(modelId, status))
              logger.info("Completion request failed", t)
              // Completing with null makes the elvis below return the empty response.
              deferred.complete(null)
            }

            override fun onCompleted() {}
          }
        )

      // Suspends until onNext or onError completes the deferred.
      deferred.await()
    } ?: return SmlCodeCompletionResponse.EMPTY

    logCompletionResponse(response)

    val suggestions =
      response.generatedSamplesList
        .map {
          // The check below runs on the post-processed text, so a line break it removes no longer
          // drops the sample.
          SmlCodeCompletionSample(
            CompletionPostProcessor.process(it.generationString),
                score = it.score.toFloat(),
                citationUrl = it.metadata.attributionMetadata.citationsList.map { it.uri },
                promptCitationUris = emptyList(),
              )
            }
          .filter {
            // Completions containing a line break are only kept when on a blank line.
            if (req.isOnBlankLine) {
              true
            } else {
              !StringUtil.containsLineBreak(it.completion)
            }
          }

    // The raw proto response travels with the converted suggestions.
    return SmlCodeCompletionResponse(suggestions, response)
  }

  private fun logCompletionRequest(request: CompletionRequest) {
    // Escaping newlines keeps each log entry on a single line.
    val prefix = ellipsize(request.prefix).replace("\n", "\\n")
    val suffix = ellipsize(request.suffix).replace("\n", "\\n")
    val contextFileCount = request.additionalFilesCount
    val currentFilePath = request.currentFilePath
    val userTier = request.metadata.userTier

    logger.info("completion request from file $currentFilePath")
    logger.info(
      "prefix=`$prefix` suffix=`$suffix` " + "contextFileCount=$contextFileCount userTier=$userTier",
    )
  }

  private fun logCompletionResponse(response: CompletionResponse) {
    // Logs the hash code of the server's model id, not the id itself.
    val modelId = response.metadata.inferenceOptionMetadata.modelId.hashCode().toString()
    val serverExperimentIds = response.metadata.serverExperimentIdsList.joinToString(", ")
    val rpcId = response.metadata.rpcGlobalId
    val sampleCount = response.generatedSamplesCount

    logger.info(
      "completion response: model-id: $modelId, rpc-id=$rpcId, " +
        "experiments: [$serverExperimentIds], sample-count: $sampleCount",
    )

    response.generatedSamplesList.forEach {
      val citationCount = it.metadata.attributionMetadata.citationsCount
      val sampleId = it.sampleId
      val score = it.score
      val generationString = it.generationString

      logger.info(
        "sample-id: $sampleId, score: $score, generation: " +
          "${ellipsize(generationString)}, citation-count: $citationCount",
      )
    }
  }

  /** Keeps the start and end of [s], joined by an ellipsis, so that it fits in [length] characters. */
  private fun ellipsize(s: String, length: Int = 20) =
    if (length < 1) {
      ""
    } else if (s.length <= length) {
      s
    } else {
      // For length 20 and a 30-character string this keeps 10 leading chars, the ellipsis and 9
      // trailing chars, 20 in all; for length 1 only the ellipsis remains.
      s.take(length / 2) + "\u2026" + s.takeLast((length - 1) / 2)
    }
}

/**
 * Default deadline of five seconds for each completion call when the constructor is not given one.
 */
internal val COMPLETION_DEADLINE = 5.toDuration(DurationUnit.SECONDS)
