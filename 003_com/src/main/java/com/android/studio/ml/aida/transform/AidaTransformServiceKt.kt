/*
 * Helpers for AIDA transform sessions tag a result with its session id, map request subtypes to
 * metric kinds, choose the phase of a result, and log request and response events through
 * MetricsReporter. reportRequest logs size figures summed over all file contexts. reportResponse
 * logs one event per Result: an ErrorResponse with a classified cause on failure, or a
 * SuccessResponse with SML metadata and citation summaries on success. Both take the same phase
 * and session id, so the events of one session share them.
 */
@file:JvmName("AidaTransformServiceKt")

package com.android.studio.ml.aida.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent.CitationInfo
import com.android.studio.ml.TransformEvent.ErrorCause
import com.android.studio.ml.TransformEvent.ErrorResponse
import com.android.studio.ml.TransformEvent.Kind
import com.android.studio.ml.TransformEvent.Phase
import com.android.studio.ml.TransformEvent.Request
import com.android.studio.ml.TransformEvent.SuccessResponse
import com.android.studio.ml.TransformFailedException
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformRequest.CustomTransform
import com.android.studio.ml.TransformRequest.DocumentElement
import com.android.studio.ml.TransformRequest.IntegrateCodeBlock
import com.android.studio.ml.TransformRequest.SuggestedFixTransform
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.tools.idea.studiobot.Citation.LocalFile
import com.android.tools.idea.studiobot.Citation.RemoteRepository
import com.android.tools.idea.studiobot.Citation.Web
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.toHttpStatusCode

/**
 * Puts the session id into the result's user data under AIDA_TRANSFORM_SESSION_ID and returns the
 * same instance, not a copy, so the call can be chained.
 */
fun TransformResult.addSessionId(sessionId: String): TransformResult {
  val result = this
  result.putUserData(AidaTransformService.AIDA_TRANSFORM_SESSION_ID, sessionId)
  return result
}

private val TransformRequest.kind
  get() =
    when (this) {
      is DocumentElement -> Kind.DOCUMENT
      is CustomTransform -> Kind.CUSTOM
      is IntegrateCodeBlock -> Kind.INTEGRATE_CODE_BLOCK
      is SuggestedFixTransform -> Kind.GENERATE_SUGGESTED_FIX
    }

private fun getPhase(result: TransformResultEvent, isFirst: Boolean): Phase =
  when {
    isFirst -> Phase.INITIAL_TRANSFORM
    result.transformResult.regenerationCount == 0 -> Phase.REFINE
    else -> Phase.REGENERATE
  }

private fun TransformRequest.reportRequest(phase: Phase, sessionId: String) {
  MetricsReporter.getInstance()
    .logTransformEvent(
      Request(
        fileContexts.first().file,
        fileContexts.sumOf { it.caretInfos.sumOf { it.selectionRange.length } },
        fileContexts.sumOf { it.file.length.toInt() },
        kind,
        phase,
        sessionId,
      )
    )
}

private fun reportResponse(
  streamingContent: Result<TransformResult>,
  request: TransformRequest,
  phase: Phase,
  latencyMillis: Long,
  sessionId: String,
) {
  val reporter = MetricsReporter.getInstance()
  // Failure branch: the exception is mapped to an error cause, and the status code and metadata
  // stay null unless the exception type supplies them.
  streamingContent
    .exceptionOrNull()
    ?.let { exception ->
      var statusCode: Int? = null
      var smlMetadata: SmlMetadata? = null
      val errorCause =
        when (exception) {
          is TransformFailedException ->
            when (exception.reason) {
              // CITATIONS_BLOCKED is the only reason handled, so this inner when covers every
              // reason.
              TransformFailedException.Reason.CITATIONS_BLOCKED -> ErrorCause.CITATIONS_BLOCKED
            }
          is TransformError.EmptyResponse -> ErrorCause.EMPTY_RESPONSE
          is TransformError.InvalidFormat -> {
            smlMetadata = exception.smlMetadata
            ErrorCause.INVALID_FORMAT
          }
          is StatusRuntimeException -> {
            statusCode = exception.status.toHttpStatusCode()
            ErrorCause.BACKEND_ERROR
          }
          else -> ErrorCause.RUNTIME_EXCEPTION
        }
      reporter.logTransformEvent(
        ErrorResponse(
          errorCause,
          exception::class.java,
          request.kind,
          smlMetadata,
          phase,
          sessionId,
          statusCode,
        )
      )
    }
  // This branch excludes the failure branch above, because a Result is either a success or a
  // failure, so exactly one event is logged.
  if (streamingContent.isSuccess) {
    val result = streamingContent.getOrThrow()
    // A missing metadata entry, or one of another type, falls back to SmlMetadata.NONE.
    val smlMetadata = result.metadata.get("SML_METADATA") as? SmlMetadata ?: SmlMetadata.NONE
    val citations =
      result.modifiedFiles
        .flatMap { it.citations }
        .map { citation ->
          CitationInfo(
            when (citation.action) {
              CitationAction.CITE_INDIRECT -> CitationInfo.Action.CITE_INDIRECT
              CitationAction.CITE_DIRECT -> CitationInfo.Action.CITE_DIRECT
              CitationAction.BLOCK -> CitationInfo.Action.BLOCK
            },
            when (citation) {
              is Web -> CitationInfo.Type.WEB
              is LocalFile -> CitationInfo.Type.LOCAL_FILE
              is RemoteRepository -> CitationInfo.Type.REMOTE_REPOSITORY
            },
          )
        }

    reporter.logTransformEvent(
      SuccessResponse(smlMetadata, latencyMillis, citations, request.kind, phase, sessionId, null)
    )
  }
}
