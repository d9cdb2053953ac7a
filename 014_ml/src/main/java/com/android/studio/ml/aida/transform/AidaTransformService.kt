/*
 * Serves transform, refine and regenerate requests by passing each one to the custom or document
 * handler that matches its request type, wrapping every call with metrics. transform draws a new
 * session id from sessionIdProvider. refine and regenerate reuse the id stored on the previous
 * result, and each successful result carries the id under AIDA_TRANSFORM_SESSION_ID.
 * retrieveWithMetrics logs a request event, times the handler and logs a success or error
 * response. reportSession later turns the user's display and accept events into metric events,
 * adds a rejection if nothing was accepted, and sends client events on a pooled thread.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.FileContext
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformService.Feature
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaProtoUtils
import com.android.studio.ml.aida.REPORT_EVENT_DEADLINE
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Only successful results get the id; a failure passes through unchanged, so refine or regenerate
 * cannot follow it.
 */
private fun Result<TransformResult>.addSessionId(sessionId: String) = onSuccess {
  it.putUserData(AidaTransformService.AIDA_TRANSFORM_SESSION_ID, sessionId)
}

/**
 * Request types other than the two handled here are counted as CUSTOM.
 */
private val TransformRequest.kind
  get() =
    when (this) {
      is TransformRequest.CustomTransform -> TransformEvent.Kind.CUSTOM
      is TransformRequest.DocumentElement -> TransformEvent.Kind.DOCUMENT
      else -> TransformEvent.Kind.CUSTOM
    }

/**
 * The first shown result is INITIAL_TRANSFORM whatever its count. After that, a count of 0 means
 * the result came from refine, which restarts at 0, and any other count means regenerate.
 */
private fun TransformResultEvent.getPhase(isFirstTransform: Boolean) =
  when {
    isFirstTransform -> TransformEvent.Phase.INITIAL_TRANSFORM
    transformResult.regenerationCount == 0 -> TransformEvent.Phase.REFINE
    else -> TransformEvent.Phase.REGENERATE
  }

/**
 * Uses the first context's file, so it throws on a request with no contexts. Lengths are summed
 * over every context and every caret.
 */
private fun TransformRequest.reportRequest(phase: TransformEvent.Phase, sessionId: String) {
  val file = fileContexts.first().file
  val selectedLength = fileContexts.sumOf { it.caretInfos.sumOf { it.selectionRange.length } }
  // VirtualFile.length is the file size in bytes, not in characters.
  val contextLength = fileContexts.sumOf { it.file.length.toInt() }
  MetricsReporter.instance
    .logTransformEvent(TransformEvent.Request(file, selectedLength, contextLength, kind, phase, sessionId))
}

private fun TransformRequest.reportResponse(
  result: Result<TransformResult>,
  phase: TransformEvent.Phase,
  latency: kotlin.time.Duration,
  sessionId: String,
) {
  val metricsReporter = MetricsReporter.instance

  result.exceptionOrNull()?.let {
    // No status is read from the exception, so every failure is logged with -1.
    val status = -1
    metricsReporter.logTransformEvent(TransformEvent.ErrorResponse(status, kind, phase, sessionId))
    return
  }

  val successResult = result.getOrThrow()
  // A missing or differently typed metadata entry is reported as SmlMetadata.NONE.
  val smlMetadata = successResult.metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE

  metricsReporter.logTransformEvent(
    TransformEvent.SuccessResponse(smlMetadata, latency, kind, phase, sessionId)
  )
}

/**
 * [TransformService] implementation using Aida.
 *
 * @param model the [Model] to use for generation using Aida API.
 */
class AidaTransformService(
  val model: Model,
  private val sessionIdProvider: () -> UUID = { UUID.randomUUID() },
) : TransformService {
  private val logger = Logger.getInstance(AidaTransformService::class.java)

  override fun supportsFeature(feature: Feature): Boolean = feature in SUPPORTED_FEATURES

  @RequiresBackgroundThread
  override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> {
    // Each initial transform starts a new session. Supplying a different provider makes the ids
    // predictable.
    val uuid = sessionIdProvider().toString()
    val result =
      retrieveWithMetrics(request, TransformEvent.Phase.INITIAL_TRANSFORM, uuid) { req ->
        when (req) {
          is TransformRequest.CustomTransform -> AidaCustomTransforms(model).transform(req, project)
          is TransformRequest.DocumentElement -> AidaDocumentTransforms(model).transform(req, project)
          else -> Result.failure(UnsupportedOperationException("Not an AIDA transform: $req"))
        }
      }
    return result.addSessionId(uuid)
  }

  @RequiresBackgroundThread
  override suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult> {
    // Requires a result that came from this service's transform path, so the session continues.
    // Any other result throws IllegalArgumentException.
    val sessionId = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_SESSION_ID))
    // The follow-up goes to the handler for the original request's type, so a session never
    // switches between custom and document handling.
    val originalRequest = previousResult.originalRequest
    val result =
      retrieveWithMetrics(originalRequest, TransformEvent.Phase.REFINE, sessionId) { req ->
        when (req) {
          is TransformRequest.CustomTransform -> AidaCustomTransforms(model).refine(query, previousResult, req)
          is TransformRequest.DocumentElement -> AidaDocumentTransforms(model).refine(query, previousResult, req)
          else -> Result.failure(UnsupportedOperationException("Not an AIDA transform: $req"))
        }
      }
    return result.addSessionId(sessionId)
  }

  @RequiresBackgroundThread
  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> {
    val sessionId = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_SESSION_ID))
    val originalRequest = previousResult.originalRequest
    val result =
      retrieveWithMetrics(originalRequest, TransformEvent.Phase.REGENERATE, sessionId) { req ->
        when (req) {
          is TransformRequest.CustomTransform -> AidaCustomTransforms(model).regenerate(previousResult, req)
          is TransformRequest.DocumentElement -> AidaDocumentTransforms(model).regenerate(previousResult, req)
          else -> Result.failure(UnsupportedOperationException("Not an AIDA transform: $req"))
        }
      }
    return result.addSessionId(sessionId)
  }

  // Being inline, it lets the lambda call suspend handlers from the suspend callers. Latency is
  // the difference of two readings of the request's time mark, so it covers only the operation and
  // not the time since the request was created.
  private inline fun retrieveWithMetrics(
    request: TransformRequest,
    phase: TransformEvent.Phase,
    sessionId: String,
    operation: (TransformRequest) -> Result<TransformResult>,
  ): Result<TransformResult> {
    // gather and send metrics
    request.reportRequest(phase, sessionId)
    val start = request.creationTimeMark.elapsedNow()
    val result = operation(request)
    val latency = request.creationTimeMark.elapsedNow() - start
    request.reportResponse(result, phase, latency, sessionId)
    return result
  }

  override fun reportSession(transformSessionReport: TransformSessionReport) {
    var isAccepted = false
    val allEvents = transformSessionReport.allEvents()
    // An empty report logs nothing.
    val firstShownEvent = allEvents.firstOrNull() ?: return
    // The session id from the first event's result is used for every event in the report.
    val sessionId = requireNotNull(firstShownEvent.transformResult.getUserData(AIDA_TRANSFORM_SESSION_ID))

    allEvents.forEach { event ->
      if (event is TransformResultEvent.AcceptPart || event is TransformResultEvent.AcceptAll) {
        isAccepted = true
      }

      // Events whose result equals the first shown result are reported with the INITIAL_TRANSFORM
      // phase.
      val isFirst = firstShownEvent.transformResult == event.transformResult
      reportClearcutEvent(event, sessionId, isFirst)
    }

    // report reject if the last shown transform was discarded
    if (!isAccepted) {
      // The rejection is recorded against the last event and counts as first only when it is the
      // sole event.
      reportClearcutEvent(allEvents.last(), sessionId, allEvents.size == 1, true)
    }

    // Network calls run on a pooled thread, so reportSession returns without waiting for them.
    ApplicationManager.getApplication().executeOnPooledThread {
      allEvents.forEach { event -> reportCESEvent(event) }
    }
  }

  private fun getParameters(event: TransformResultEvent): Pair<TransformEvent.Kind, SmlMetadata> {
    val kind = event.transformResult.originalRequest.kind
    // Any missing or non-SmlMetadata entry falls back to SmlMetadata.NONE, matching
    // reportResponse.
    val metadata = when (val smlMetadata = event.transformResult.metadata["SML_METADATA"]) {
      is SmlMetadata -> smlMetadata
      else -> SmlMetadata.NONE
    }
    return kind to metadata
  }

  // With isRejection set, the event's own type is ignored and a rejection is logged.
  private fun reportClearcutEvent(event: TransformResultEvent, sessionId: String, isFirst: Boolean, isRejection: Boolean = false) {
    val phase = event.getPhase(isFirst)
    val reporter = MetricsReporter.instance

    val (kind, metadata) = getParameters(event)
    val transformEvent: TransformEvent =
      if (isRejection) {
        TransformEvent.TransformRejected(metadata, kind, phase, sessionId)
      } else {
        when (event) {
          is TransformResultEvent.Display -> TransformEvent.TransformShown(metadata, kind, phase, sessionId)
          is TransformResultEvent.AcceptPart,
          is TransformResultEvent.AcceptAll -> TransformEvent.TransformAccepted(metadata, kind, phase, sessionId)
        }
      }
    reporter.logTransformEvent(transformEvent)
  }

  private fun reportCESEvent(event: TransformResultEvent) {
    // only report once analytics opted in
    if (isAnalyticsOptedIn()) {
      val req = AidaProtoUtils.registerGenerateCodeClientEvent(event)
      // Each failure is logged at info level and ignored, so one failed send does not stop the
      // remaining events.
      try {
        AidaEndpoint.getInstance()
          .eventServiceStub
          .withDeadlineAfter(REPORT_EVENT_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .registerClientEvent(req)
      } catch (e: Exception) {
        logger.info("could not log a transform event", e)
      }
    }
  }

  // Stored on each custom result so that a later refine or regenerate can rebuild the call.
  // generatedContent holds the unified diff, and history is the prompt sent before this turn, or
  // null for an initial transform.
  data class AidaTransformData(
    val project: Project,
    val userQuery: String,
    val generatedContent: String,
    val fileContext: FileContext,
    val history: Prompt?,
  )

  companion object {
    const val MODEL_OUTPUT_EMPTY_MESSAGE = "Model output is empty."
    internal val AIDA_TRANSFORM_DATA: Key<AidaTransformData> = Key.create("aida.transform.data")
    /**
     * Holds the session id string shared by every result of one transform session.
     */
    internal val AIDA_TRANSFORM_SESSION_ID = Key.create<String>("aida.transform.uuid")

    private val SUPPORTED_FEATURES =
      EnumSet.of(
        Feature.REFINE_TRANSFORMATION,
        Feature.DOCUMENT_ELEMENT,
        Feature.CUSTOM_TRANSFORMATION,
        Feature.REGENERATE_TRANSFORMATION,
        Feature.GENERATE_CODE,
      )

    /**
     * Returns the path relative to the file's content root. For example, /p/app/Main.kt under root
     * /p gives app/Main.kt. It falls back to the file name when there is no root or relative path,
     * or when the result equals the absolute path.
     */
    internal suspend fun VirtualFile.relativePathOrFileName(project: Project): String {
      val fileIndex = ProjectFileIndex.getInstance(project)
      // Index lookups run inside readAction.
      val file = readAction { fileIndex.getContentRootForFile(this) }
      val relativePath = file?.let { rootDir ->
        VfsUtilCore.getRelativePath(this, rootDir)
      }
      // Fall back to the file name when no usable relative path is found
      return relativePath?.takeIf { it != path } ?: name
    }
  }
}
