package com.android.studio.ml.aida.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent

/**
 * The session id is attached only to successful results; failures pass through unchanged.
 */
private fun Result<TransformResult>.addSessionId(sessionId: String) = onSuccess {
  it.putUserData(AidaTransformService.AIDA_TRANSFORM_SESSION_ID, sessionId)
}

private val TransformRequest.kind
  get() =
    when (this) {
      is TransformRequest.CustomTransform -> TransformEvent.Kind.CUSTOM
      is TransformRequest.DocumentElement -> TransformEvent.Kind.DOCUMENT
    }

/**
 * The first transform is always INITIAL_TRANSFORM. Later ones are REFINE when nothing was
 * regenerated and REGENERATE otherwise.
 */
private fun TransformResultEvent.getPhase(isFirstTransform: Boolean) =
  when {
    isFirstTransform -> TransformEvent.Phase.INITIAL_TRANSFORM
    transformResult.regenerationCount == 0 -> TransformEvent.Phase.REFINE
    else -> TransformEvent.Phase.REGENERATE
  }

private fun TransformRequest.reportRequest(phase: TransformEvent.Phase, sessionId: String) {
  val file = fileContexts.first().file
  // Selection lengths are summed over every caret in every file, and context length over the whole
  // length of every file.
  val selectedLength = fileContexts.sumOf { it.caretInfos.sumOf { it.selectionRange.length } }
  val contextLength = fileContexts.sumOf { it.file.length.toInt() }
  MetricsReporter.getInstance()
    .logTransformEvent(TransformEvent.Request(file, selectedLength, contextLength, kind, phase, sessionId))
}

private fun TransformRequest.reportResponse(
  result: Result<TransformResult>,
  phase: TransformEvent.Phase,
  latency: Long,
  sessionId: String,
) {
  val metricsReporter = MetricsReporter.getInstance()

  result.exceptionOrNull()?.let {
    // Every failure is logged with the same status of -1; the exception itself is not inspected.
    val status = -1
    metricsReporter.logTransformEvent(TransformEvent.ErrorResponse(status, kind, phase, sessionId))
    return
  }

  val successResult = result.getOrThrow()
  // Missing metadata, or metadata of another type, is logged as SmlMetadata.NONE.
  val smlMetadata = successResult.metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE

  metricsReporter.logTransformEvent(
    TransformEvent.SuccessResponse(smlMetadata, latency, kind, phase, sessionId, null)
  )
}
